package com.callazo.green.core.ui;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * Finds the action sets of locations. A location's action set of a type ("action-set" for the
 * web UI's pages) is its child of that name; it names the action set's definition (the actions
 * per UI type) and holds the files that give the location's pages.
 */
public class ActionSetHelper {
    /**
     * The location's action set node of the type.
     * @throws CoreNotFoundException when the location has none
     */
    public static CoreNode getFileSetNode(CoreNode location, String actionSetType) throws CoreNotFoundException {
        return location.getChild(actionSetType);
    }
}
