package com.callazo.logicbuilder.foundation.microblockfixer;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class LimitEnablePropertyConsolidator {

    private static final String LOW_LIMIT_ENABLED_PATH = "DIR[@reference-name='core']/BLKD[@reference-name='%s']/DIR[@reference-name='data']/%s[@reference-name='structure']/BOOLSET[@reference-name='limit_enable']/BOOL[@reference-name='low_limit_enabled']";
    private static final String HIGH_LIMIT_ENABLED_PATH = "DIR[@reference-name='core']/BLKD[@reference-name='%s']/DIR[@reference-name='data']/%s[@reference-name='structure']/BOOLSET[@reference-name='limit_enable']/BOOL[@reference-name='high_limit_enabled']";

    public LimitEnablePropertyConsolidator() {
    }

    /**
     * Consolidates the low/high limit enable properties of a limit control microblock into a single
     * property used internally within the microblock.
     * 
     * When the low limit enable flag is not set but the high limit enable flag is, the low limit enable
     * flag is set as the "master" limit enable flag.
     * 
     * @param microblock The microblock being upgraded
     * @param valueSetIdentifier The value set identifier of the microblock being upgraded
     * @param structureElementName The structure element name for the specific part of the microblock being consolidated
     * @return True if the "master" limit enable flag is set by using this method.
     */
    public boolean consolidate(Microblock microblock, ValueSetIdentifier valueSetIdentifier, String structureElementName) {
        // Writes only when low is off and high is on. If low is already on, or both are off,
        // nothing is written and false is returned.
        boolean masterLimitEnableFlagIsSet = !lowLimitEnabled(microblock, valueSetIdentifier, structureElementName)
                && highLimitEnabled(microblock, valueSetIdentifier, structureElementName);
        if (masterLimitEnableFlagIsSet) {
            // The low-limit property serves as the master flag. The high-limit property is left as
            // it was.
            setMasterLimitEnableProperty(microblock, valueSetIdentifier, structureElementName);
        }
        return masterLimitEnableFlagIsSet;
    }

    private void setMasterLimitEnableProperty(Microblock microblock, ValueSetIdentifier valueSetIdentifier, String structureElementName) {
        microblock.setNonUserEditablePropertyValue(
                createPath(microblock.getDefinitionName(), LOW_LIMIT_ENABLED_PATH, structureElementName),
                "true",
                valueSetIdentifier);
    }

    private boolean lowLimitEnabled(Microblock microblock, ValueSetIdentifier valueSetIdentifier, String structureElementName) {
        return getBooleanPropertyValue(microblock,
                createPath(microblock.getDefinitionName(), LOW_LIMIT_ENABLED_PATH, structureElementName),
                valueSetIdentifier);
    }

    private boolean highLimitEnabled(Microblock microblock, ValueSetIdentifier valueSetIdentifier, String structureElementName) {
        return getBooleanPropertyValue(microblock,
                createPath(microblock.getDefinitionName(), HIGH_LIMIT_ENABLED_PATH, structureElementName),
                valueSetIdentifier);
    }

    private Path createPath(String microblockDefName, String pathTemplate, String structureElementName) {
        // Argument order must match the template's placeholder order.
        String path = String.format(pathTemplate, microblockDefName, structureElementName);
        return new PathInstance(path, "is-downloaded");
    }

    private boolean getBooleanPropertyValue(Microblock microblock, Path path, ValueSetIdentifier valueSetIdentifier) {
        String value = microblock.getPropertyValue(path, valueSetIdentifier);
        // Only "true", in any case, parses as true. A null or any other text reads as disabled.
        return Boolean.parseBoolean(value);
    }

}
