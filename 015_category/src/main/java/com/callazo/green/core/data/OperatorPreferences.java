package com.callazo.green.core.data;

import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An operator's preferences: the children of the "preferences" child of its node (see
 * Operator.getNode), such as "locale" and "startlocation"; what a browser asks to keep is below
 * "preferences/client". They are read from the node store each time they are asked for.
 */
public class OperatorPreferences {
    private final String path;

    OperatorPreferences(CoreNode operatorNode) {
        this.path = operatorNode.getPath() + "/preferences";
    }

    /** The preference's value; null when it is not set. */
    public String getStringValue(String name) {
        return CoreDatabaseServer.getNodeValue(path + "/" + name);
    }

    /** Whether the preference is "true"; false when it is not set. */
    public boolean getBooleanValue(String name) {
        String value = getStringValue(name);
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    /** Keeps what the browser asks to keep; names that are no node names are left out. */
    public void storeClientPreferences(Map<String, String> preferences) {
        Map<String, String> nodes = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : preferences.entrySet()) {
            String name = entry.getKey();
            if (name == null || name.isEmpty() || name.contains("/") || name.startsWith("~") || name.equals("..") || name.equals("."))
                continue;
            nodes.put(path + "/client/" + name, entry.getValue());
        }
        if (!nodes.isEmpty())
            CoreDatabaseServer.putNodes(nodes);
    }

    /**
     * Lets go of the preferences for the session. They are read from the node store each time, so
     * the session holds none.
     */
    public void unloadPreferences(CoreDataSession session) {
    }
}
