package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds equipment across the system by its definition, for the global copy: the definitions that
 * match a definition (those of the same reference name, which different versions of one
 * definition share), and the nodes at or below a location made from one of them.
 */
public class GlobalFind {
    private GlobalFind() {
    }

    /**
     * The definitions in use (named by some node's DEFINITION attribute) with the reference name
     * of the definition named (by path or global name); none when it names no node.
     */
    public static List<CoreNode> findMatchingDefs(CoreDataSession session, String definition) {
        List<CoreNode> defs = new ArrayList<CoreNode>();
        if (definition == null || definition.trim().isEmpty())
            return defs;
        String refName;
        try {
            refName = session.getNode(definition.trim()).getReferenceName();
        } catch (CoreNotFoundException e) {
            return defs;
        }
        List<String> seen = new ArrayList<String>();
        for (String defPath : definitions().values()) {
            String path = defPath.trim();
            if (seen.contains(path) || !path.endsWith("/" + refName))
                continue;
            seen.add(path);
            try {
                defs.add(session.getNode(path));
            } catch (CoreNotFoundException e) {
                // a definition that is gone matches nothing
            }
        }
        return defs;
    }

    /**
     * The nodes at or below the location made from one of the definitions, those of the reference
     * name given (all when it is empty), in path order.
     */
    public static List<CoreNode> findNodes(CoreDataSession session, List<CoreNode> definitions, String refName, CoreNode location) {
        List<String> defPaths = new ArrayList<String>();
        for (CoreNode def : definitions)
            defPaths.add(def.getPath());
        String base = location.getPath();
        List<CoreNode> nodes = new ArrayList<CoreNode>();
        for (Map.Entry<String, String> entry : definitions().entrySet()) {
            String path = entry.getKey();
            if (!defPaths.contains(entry.getValue().trim()))
                continue;
            if (!(base.equals("/") || path.equals(base) || path.startsWith(base + "/")))
                continue;
            if (refName != null && !refName.isEmpty() && !path.endsWith("/" + refName))
                continue;
            try {
                nodes.add(session.getNode(path));
            } catch (CoreNotFoundException e) {
                // gone meanwhile
            }
        }
        nodes.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return nodes;
    }

    /** The nodes that name a definition, by path, with the definition's path. */
    private static Map<String, String> definitions() {
        return com.callazo.green.core.database.CoreDatabaseServer.getNodesWithChild("~" + CoreNodeConstants.DEFINITION.getKey());
    }
}
