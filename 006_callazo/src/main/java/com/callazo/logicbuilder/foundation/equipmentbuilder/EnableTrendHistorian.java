package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Readies the trends of a program for the trend historian before it is validated or compiled: the
 * historian stores the samples a block's trend log takes, so a trend sent to the historian
 * ("historical_trending_enable") has its trend log ("log_enable", beside it in the block's
 * properties) switched on, in every value set.
 */
public class EnableTrendHistorian {
    public static final String HISTORIAN_ENABLE = "historical_trending_enable";
    public static final String LOG_ENABLE = "log_enable";

    public EnableTrendHistorian(InternationalizationLord internationalizationLord, ServiceDirector serviceDirector) {
    }

    public void processControlProgram(ControlProgram controlProgram) {
        for (Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
            List<Path> logEnables = findProperties(microblock, LOG_ENABLE);
            for (Path historian : findProperties(microblock, HISTORIAN_ENABLE)) {
                Path logEnable = beside(historian, logEnables);
                if (logEnable == null)
                    continue;
                for (ValueSetIdentifier valueSet : controlProgram.getValueSetLord().getValueSetIdentifiers()) {
                    if ("true".equals(microblock.getPropertyValue(historian, valueSet)))
                        microblock.setNonUserEditablePropertyValue(logEnable, "true", valueSet);
                }
            }
        }
    }

    /** The path among the candidates that sits in the same folder as the path, or null. */
    private static Path beside(Path path, List<Path> candidates) {
        String folder = path.getPath().substring(0, path.getPath().lastIndexOf('/') + 1);
        for (Path candidate : candidates) {
            if (candidate.getPath().lastIndexOf('/') + 1 == folder.length() && candidate.getPath().startsWith(folder))
                return candidate;
        }
        return null;
    }

    /**
     * The value paths of the block's properties of that reference name, wherever they sit in its
     * definition's properties.
     */
    public static List<Path> findProperties(Microblock microblock, String referenceName) {
        List<Path> paths = new ArrayList<Path>();
        if (microblock.getMicroblockDefinition() instanceof MicroblockDefinitionInstance)
            findProperties(((MicroblockDefinitionInstance) microblock.getMicroblockDefinition()).getDefaultProperties(), "", referenceName, paths);
        return paths;
    }

    private static void findProperties(Element parent, String parentPath, String referenceName, List<Path> paths) {
        for (Object child : parent.getChildren()) {
            Element element = (Element) child;
            String path = parentPath + element.getName() + "[@reference-name='" + element.getAttributeValue("reference-name") + "']";
            if (referenceName.equals(element.getAttributeValue("reference-name")))
                paths.add(new PathInstance(path, "value"));
            findProperties(element, path + "/", referenceName, paths);
        }
    }
}
