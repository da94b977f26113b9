/*
 * An OptionLink that also carries the indentation depth the menu builder gives to nested
 * action-set entries; equals and toString both take that depth into account alongside the
 * inherited link state.
 */
package com.callazo.green.web.portable.navigation;

public class MenuSelection extends OptionLink {
    /**
     * Stays 0 when the two-argument constructor is used.
     */
    private int leadingSpaces = 0;
    public MenuSelection(String path, String dispName) {
        super.setUrl(path);
        super.setName(dispName);
    }
    public MenuSelection(String path, String dispName, int leadingSpaces) {
        this(path, dispName);
        this.leadingSpaces = leadingSpaces;
    }

    public int getLeadingSpaces() {
        return leadingSpaces;
    }

    /**
     * Two selections are equal only when OptionLink equality holds and their indentation counts
     * match.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MenuSelection)) return false;
        if (!super.equals(o)) return false;

        MenuSelection that = (MenuSelection) o;

        if (leadingSpaces != that.leadingSpaces) return false;

        return true;
    }

    public String toString() {
        return super.toString() + " - " + leadingSpaces;
    }
}
