package com.callazo.green.core.data;

import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds equipment and its nodes from the definitions of the store. A microblock's data prototype
 * (the node below its "data", e.g. /defs/cbs/modeled/bacnet/M$MBAI/data/%cb_referencename) is
 * cloned to make a node of that microblock; the clone is then fixed up (see fixupMbDefinitionAttributes).
 */
public class EquipmentDefinitionBuilder {
    /** What stands for a clone's own reference name in the values of a microblock's prototype. */
    static final String REFERENCE_NAME_PLACEHOLDER = "%cb_referencename";

    /** @param session the session the builder's nodes are reached through */
    public EquipmentDefinitionBuilder(CoreDataSession session) {
    }

    /**
     * Fixes up a node cloned from a microblock's data prototype: its DEFINITION names the microblock
     * (the node the prototype's "data" lies in), and REFERENCE_NAME_PLACEHOLDER in its values and
     * those of the nodes below it becomes its reference name.
     */
    public void fixupMbDefinitionAttributes(CoreNode prototype, CoreNode clone) {
        CoreNode data = prototype.getParent();
        CoreNode microblock = data == null ? null : data.getParent();
        if (microblock != null && !microblock.isRootNode())
            clone.setCoreNodeAttribute(CoreNodeConstants.DEFINITION, microblock);
        Map<String, String> fixed = new TreeMap<String, String>();
        String value = CoreDatabaseServer.getNodeValue(clone.getPath());
        if (value != null && value.contains(REFERENCE_NAME_PLACEHOLDER))
            fixed.put(clone.getPath(), value.replace(REFERENCE_NAME_PLACEHOLDER, clone.getReferenceName()));
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesBelow(clone.getPath()).entrySet()) {
            if (entry.getValue().contains(REFERENCE_NAME_PLACEHOLDER))
                fixed.put(entry.getKey(), entry.getValue().replace(REFERENCE_NAME_PLACEHOLDER, clone.getReferenceName()));
        }
        if (!fixed.isEmpty())
            CoreDatabaseServer.putNodes(fixed);
    }
}
