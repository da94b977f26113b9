/*
 * Static checks used around program file transfers. They test whether a definition name is the one
 * a location uses, whether more than one equipment instance shares a definition, and whether any
 * instance sharing a definition requires a change reason. Each check reads the DEFINITION
 * attribute of equipment nodes and compares reference names.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.List;

public class ProgramFileTransferSupport {

    public static boolean isEquipmentAssigned(String equipment, CoreNode location) throws CJException {
        // Any location outside category 8192 raises CJRuntimeException, including an instance met
        // while scanning all instances.
        if (!location.isInCategory(8192))
            throw new CJRuntimeException("Invalid node type to download programs");

        // Exact, case-sensitive comparison with the reference name of the location's definition.
        return equipment.equals(location.getCoreNodeAttribute(CoreNodeConstants.DEFINITION).getReferenceName());
    }

    public static boolean isEquipmentMultiplyAssigned(String equipment, CoreNode location) throws CJException{
        int assignmentCount = 0;
        List<CoreEquipmentNode> allEquipList = CoreEquipmentNode.getAllEquipmentInstances(location.getSession());
        for (CoreEquipmentNode equipmentNode : allEquipList) {
            if (isEquipmentAssigned(equipment, equipmentNode)) {
                assignmentCount++;
                // Counting stops at the second match, so the result only says whether there are at
                // least two.
                if(assignmentCount > 1)
                    return true;
            }
        }
        return false;
    }

    public static boolean requiresChangeReason(CoreNode equipment, CoreDataSession session) throws CJException{
        // Applies only when the session's current location is an equipment node. Otherwise it
        // returns false without checking instances.
        if (session.getUserSession().getCurrentLocation() instanceof CoreEquipmentNode){
            List<CoreEquipmentNode> allEquipList = CoreEquipmentNode.getAllEquipmentInstances(session);

            for(CoreEquipmentNode equipmentNode : allEquipList){
                 // Returns true as soon as one instance using the same definition as equipment
                 // requires a change reason.
                 if(isEquipmentAssigned(equipment.getCoreNodeAttribute(CoreNodeConstants.DEFINITION).getReferenceName(), equipmentNode)
                    && equipmentNode.getRequiresChangeReason())
                        return true;
            }
        }
        return false;
    }

    // A definition is multiply assigned when more than one equipment instance uses it.
    public static boolean isDeviceMultiplyAssigned(CoreEquipmentNode location) throws CJException {
        CoreEquipmentNode oldDef;

        // A location in category 4194304 is used as the definition itself. Any other location is
        // replaced by its DEFINITION node, which the cast requires to be a CoreEquipmentNode.
        if (location.isInCategory(4194304)) {
            oldDef = location;
        } else {
            oldDef = (CoreEquipmentNode) location.getCoreNodeAttribute(CoreNode.DEFINITION);
        }
        // A definition with two or more instances gives true. A single instance gives false.
        return CoreEquipmentNode.getEquipmentInstances(oldDef).size() > 1;
    }

}
