/*
 * Holds one menu entry's path, display name and indentation count, and its getters return an empty
 * string in place of a null path or name.
 */
package com.callazo.green.web.jsp.wap;

/**
 * This class represents one selectable item within a menu. The item has a
 * path and display name.
 */
public class MenuSelectionInfo {
    private String path = null;
    private String displayName = null;
    /**
     * Indentation count for the entry; it is zero unless given through the three-argument
     * constructor.
     */
    int leadingSpaces = 0;

    public MenuSelectionInfo(String path, String dispName) {
        this.path = path;
        this.displayName = dispName;
        this.leadingSpaces = 0;
    }

    public MenuSelectionInfo(String path, String dispName, int leadingSpaces) {
        // Delegates to the two-argument constructor first, so the zero set there is then
        // overwritten.
        this(path, dispName);
        this.leadingSpaces = leadingSpaces;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDisplayName(String dispName) {
        this.displayName = dispName;
    }

    public String getPath() {
        return (path == null ? "" : path);
    }

    public String getDisplayName() {
        return (displayName == null ? "" : displayName);
    }

    public int getLeadingSpaces() {
        return leadingSpaces;
    }
}
