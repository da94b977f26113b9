package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * Allows the nodes of the configuration tree below the given path of it (/trees/config/PATH;
 * the whole tree when the path is null or empty).
 */
public class ConfigTreeNodeFilter implements NodeFilter {

    private final String root;

    public ConfigTreeNodeFilter(String path) {
        root = path == null || path.length() == 0 ? "/trees/config" : "/trees/config/" + path;
    }

    public boolean allowNode(CoreNode node) {
        String path = node.getFullPath();
        return path.equals(root) || path.startsWith(root + "/");
    }
}
