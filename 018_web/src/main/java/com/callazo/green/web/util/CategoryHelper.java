package com.callazo.green.web.util;

import com.callazo.green.core.data.CoreNode;

/**
 * Whether the operator may use a category (of actions, reports, ...) at a location: a category
 * definition may name the privilege needed (its view privilege), which the operator must hold at
 * the location; one without it is open to all.
 */
public class CategoryHelper {

    private CategoryHelper() {
    }

    public static boolean isOperatorPriviledgedForCategory(CoreNode categoryDefNode, CoreNode location) {
        if (categoryDefNode == null) {
            return true;
        }
        int privilege = categoryDefNode.getIntAttribute(CoreNode.PRIV_VIEW, -1);
        return privilege < 0 || location.hasFuncPriv(privilege);
    }
}
