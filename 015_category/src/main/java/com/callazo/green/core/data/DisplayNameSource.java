package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds the nodes a report shows by name: the equipment whose control program (the name of its
 * definition) matches a mask.
 */
public class DisplayNameSource {
    private DisplayNameSource() {
    }

    /**
     * The equipment at the location or below it whose control program name matches the pattern
     * as a whole, in path order.
     * @throws CoreDatabaseException when the equipment cannot be read
     */
    public static List<CoreEquipmentNode> findEquipmentUnderNodeWithMatchingControlProgram(CoreNode location, Pattern controlProgram)
            throws CoreDatabaseException {
        List<CoreEquipmentNode> found = new ArrayList<CoreEquipmentNode>();
        for (CoreEquipmentNode equipment : CoreEquipmentNode.getAllEquipmentInstances(location.getSession())) {
            if ((equipment.getPath().equals(location.getPath()) || location.isAncestorOf(equipment))
                    && controlProgram.matcher(equipment.getDefinitionName()).matches())
                found.add(equipment);
        }
        return found;
    }
}
