/*
 * A stateless palette entry for a gap. Any two instances are equal, and copy returns a new
 * instance without using the librarian.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

/**
 * A gap in a palette section that takes up whatever room is left. It has no name or image.
 */
public class ExpandableGapPaletteItemDescriptor implements PaletteItemDescriptor {

    public String getDisplayNameResourceKey() {
        return null;
    }

    public String getImageResourceKey() {
        return null;
    }

    /**
     * Left empty: a gap has nothing that changes from one channel to another.
     */
    public void switchToChannel(VendorIdentifier vendorIdentifier) {
    }

    public RestrictionLevel getRestrictionLevel() {
        return RestrictionLevel.None;
    }

    public PaletteItemDescriptor copy(Librarian librarianToCopy) {
        return new ExpandableGapPaletteItemDescriptor();
    }

    public boolean equals(Object object) {
        return object instanceof ExpandableGapPaletteItemDescriptor;
    }

    /**
     * Taken from the class, so it stays consistent with equals, which treats all instances as
     * equal.
     */
    public int hashCode() {
        return ExpandableGapPaletteItemDescriptor.class.hashCode();
    }

    public String toString() {
        return "Expandable gap";
    }
}
