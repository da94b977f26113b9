/*
 * Describes a multiblock built in a program: it owns one logic block, which holds the microblocks
 * the multiblock is made of. The prefix and secure flag are fixed when the object is built, while
 * the minimum version and the definition name can be set afterwards. Each call to createMicroblock
 * hands this same definition to a new MultiblockInstance.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import org.jdom.Element;

import java.util.Collections;
import java.util.List;

/**
 * The definition of a multiblock made in a program (from multiblock-base.xml): it starts with an
 * empty logic block and takes its name when the program's librarian names it.
 */
public class MultiblockDefinitionInstance extends MicroblockDefinitionInstance implements MultiblockDefinition {
    private final String definitionPrefix;
    /**
     * Made along with the definition and never replaced; getAllMultiblockDefinitions walks into
     * this block to find the definitions nested inside it.
     */
    private final LogicBlock logicBlock = new LogicBlock(new LogicListInstance());
    private final boolean secure;
    /**
     * Not final, unlike the other three fields, because setMinimumVersion can replace it after
     * construction.
     */
    private float minimumVersion;

    public MultiblockDefinitionInstance(String definitionPrefix, String displayNameKey, String menuImageResourceKey,
                                        String referenceNamePrefix, RestrictionLevel restrictionLevel,
                                        List<EquipmentClassification> allowedEquipmentClassifications,
                                        List<EquipmentClassification> disallowedEquipmentClassifications,
                                        Element defaultProperties, float minimumVersion, boolean secure) {
        // The superclass gets null for its first and fifth arguments, flags built from null, and
        // empty lists and an empty map for its last three arguments. The reference-name prefix,
        // restriction level, equipment classifications and default properties are passed through
        // as given.
        super(null, displayNameKey, menuImageResourceKey, referenceNamePrefix, null, new MicroblockDefinitionFlags(null), restrictionLevel,
                allowedEquipmentClassifications, disallowedEquipmentClassifications, defaultProperties, Collections.emptyList(),
                Collections.emptyList(), Collections.emptyMap());
        this.definitionPrefix = definitionPrefix;
        this.minimumVersion = minimumVersion;
        this.secure = secure;
    }

    public LogicBlock getLogicBlock() {
        return logicBlock;
    }

    public float getMinimumVersion() {
        return minimumVersion;
    }

    public void setMinimumVersion(float minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getDefinitionPrefix() {
        return definitionPrefix;
    }

    public void setDefinitionName(String definitionName) {
        // Writes the field inherited from the superclass directly; nothing here checks for a null
        // or repeated name.
        this.definitionName = definitionName;
    }

    /**
     * @return a new multiblock of this definition at (0, 0), with no reference name yet, drawn
     *         in the color of its security
     */
    @Override
    public Microblock createMicroblock(ValueSetIdentifier valueSetId) {
        MultiblockInstance multiblockInstance = new MultiblockInstance(this, valueSetId);
        // Receptacles are worked out for the same value set straight after construction, so the
        // multiblock returned already has them.
        calculateReceptacles(multiblockInstance, valueSetId);
        // The layout is built with a null argument, which is where OclMicroblockInstance passes
        // Color.WHITE.
        multiblockInstance.setShapeInformation(new ShapeInformation(new SimpleLayoutDefinition(null)));
        return multiblockInstance;
    }
}
