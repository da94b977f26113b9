package com.callazo.green.addonsupport.web;

/**
 * A page an add-on (or the web UI itself) shows as a facet of an action: its name, display name,
 * hover text, the view privilege it needs, whether it may be shown while the time machine runs,
 * and its URL.
 */
public interface Page {
    String getName();

    String getDisplayName();

    String getHoverText();

    int getViewPrivilege();

    boolean isAllowedInTimelapse();

    URLBase getURL();
}
