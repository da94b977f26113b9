package com.callazo.green.addonsupport.web;

/**
 * A link to a location of the web UI: a node of one of its trees, by path, and optionally the
 * page shown there (action, category, instance, facet; null for the defaults).
 */
public class Link {
    final UITree tree;
    final String path;
    final String action;
    final String category;
    final String instance;
    final String facet;

    private Link(UITree tree, String path, String action, String category, String instance, String facet) {
        this.tree = tree;
        this.path = path;
        this.action = action;
        this.category = category;
        this.instance = instance;
        this.facet = facet;
    }

    /** A link to the node's default page. */
    public static Link createLink(UITree tree, String path) {
        return createLink(tree, path, null, null, null, null);
    }

    public static Link createLink(UITree tree, String path, String action, String category, String instance, String facet) {
        return new Link(tree, path, action, category, instance, facet);
    }

    @Override
    public String toString() {
        return tree + ":" + path;
    }
}
