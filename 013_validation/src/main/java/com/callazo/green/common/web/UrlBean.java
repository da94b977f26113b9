package com.callazo.green.common.web;

import java.util.Arrays;

/**
 * The parts of a web UI location: the node, named by a node path (GQL path) or by the database
 * ids of the nodes from the root, and the page shown there: action set, action, action category,
 * action instance and facet (each null for the default). A path starting with "/" (or dbids) is
 * absolute, any other path is relative to the current location. findFirst asks for the first
 * location below the node that has the page.
 */
public class UrlBean {
    private String gqlPath;
    private Long[] dbids;
    private String actionSet;
    private String action;
    private String actionCategory;
    private String actionInstance;
    private String facet;
    private boolean findFirst;

    public UrlBean() {
    }

    public UrlBean(String gqlPath, String actionSet, String action, String actionCategory, String actionInstance,
                   String facet, boolean findFirst) {
        this.gqlPath = gqlPath;
        this.actionSet = actionSet;
        this.action = action;
        this.actionCategory = actionCategory;
        this.actionInstance = actionInstance;
        this.facet = facet;
        this.findFirst = findFirst;
    }

    public String getGqlPath() {
        return gqlPath;
    }

    public void setGqlPath(String gqlPath) {
        this.gqlPath = gqlPath;
    }

    public Long[] getDbids() {
        return dbids;
    }

    public void setDbids(Long[] dbids) {
        this.dbids = dbids;
    }

    public boolean hasDbids() {
        return dbids != null && dbids.length > 0;
    }

    public String getActionSet() {
        return actionSet;
    }

    public void setActionSet(String actionSet) {
        this.actionSet = actionSet;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionCategory() {
        return actionCategory;
    }

    public void setActionCategory(String actionCategory) {
        this.actionCategory = actionCategory;
    }

    public String getActionInstance() {
        return actionInstance;
    }

    public void setActionInstance(String actionInstance) {
        this.actionInstance = actionInstance;
    }

    public String getFacet() {
        return facet;
    }

    public void setFacet(String facet) {
        this.facet = facet;
    }

    public boolean isFindFirst() {
        return findFirst;
    }

    /** Absolute when named by dbids or by a path starting with "/". */
    public boolean isAbsolute() {
        return hasDbids() || (gqlPath != null && gqlPath.startsWith("/"));
    }

    @Override
    public String toString() {
        return (hasDbids() ? Arrays.toString(dbids) : gqlPath) + "?as=" + actionSet + "&a=" + action + "&c=" + actionCategory
                + "&i=" + actionInstance + "&f=" + facet;
    }
}
