package com.callazo.green.web.protocolmapping;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * Finds the SNVT (LON standard network variable type) node of a protocol mapping entry. The tree
 * says only that an SNVT is named by two suffixes, a list and a record of it, which a mapping entry
 * gives; nothing says where SNVT definitions are kept, so the suffixes are read from the entry's
 * children "list" and "rec" and name the node below the location at "list/rec".
 */
public class SNVTValueBinderHelper {
    private SNVTValueBinderHelper() {
    }

    /** The node at location/listSuffix/recSuffix; null when there is none. */
    public static CoreNode findSNVTNode(CoreNode location, String listSuffix, String recSuffix) {
        try {
            return location.evalToNode(listSuffix + "/" + recSuffix);
        } catch (CoreExpressionException e) {
            return null;
        }
    }

    /** The value of the mapping entry's child "list"; "" when it has none. */
    public static String getListSuffix(CoreNode mappingNode, CoreNode location) {
        return childValue(mappingNode, "list");
    }

    /** The value of the mapping entry's child "rec"; "" when it has none. */
    public static String getRecSuffix(CoreNode mappingNode, CoreNode location) {
        return childValue(mappingNode, "rec");
    }

    private static String childValue(CoreNode node, String name) {
        try {
            return node.getChild(name).getValueString().trim();
        } catch (CoreNotFoundException e) {
            return "";
        }
    }
}
