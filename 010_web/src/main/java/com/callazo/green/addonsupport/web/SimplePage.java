/*
 * Implements Page as a holder for the values given to its constructor. Each getter returns its
 * field unchanged, except the URL, which is stored as a string and wrapped only when asked for.
 */
package com.callazo.green.addonsupport.web;

/**
 * A page given by its values.
 */
public class SimplePage implements Page {
    private final String name;
    private final String displayName;
    private final String hoverText;
    private final int viewPrivilege;
    /**
     * The URL is kept as text; getURL turns it into a URLBase.
     */
    private final String url;
    private final boolean allowedInTimelapse;

    public SimplePage(String name, String displayName, String hoverText, int viewPrivilege, String url, boolean allowedInTimelapse) {
        this.name = name;
        this.displayName = displayName;
        this.hoverText = hoverText;
        this.viewPrivilege = viewPrivilege;
        this.url = url;
        this.allowedInTimelapse = allowedInTimelapse;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHoverText() {
        return hoverText;
    }

    public int getViewPrivilege() {
        return viewPrivilege;
    }

    public boolean isAllowedInTimelapse() {
        return allowedInTimelapse;
    }

    /**
     * A new URLBase is built from the stored string on every call.
     */
    public URLBase getURL() {
        return new URLBase(url);
    }
}
