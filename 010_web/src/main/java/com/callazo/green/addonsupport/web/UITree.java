package com.callazo.green.addonsupport.web;

/**
 * The trees of the web UI a link can point into, with the path of each tree's root.
 */
public enum UITree {
    /** The geographic tree. */
    GEO("/trees/geographic"),
    /** The network tree. */
    NET("/trees/network");

    private final String rootPath;

    UITree(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getRootPath() {
        return rootPath;
    }
}
