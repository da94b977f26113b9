package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

/**
 * One entry of a palette section: a definition to place, or a spacer or gap between entries.
 */
public interface PaletteItemDescriptor {

    String getDisplayNameResourceKey();

    String getImageResourceKey();

    /**
     * Changes the entry to the given channel's form of it, where there is one.
     */
    void switchToChannel(VendorIdentifier vendorIdentifier);

    RestrictionLevel getRestrictionLevel();

    /**
     * @return the same entry for another library (definitions are looked up there by name).
     */
    PaletteItemDescriptor copy(Librarian librarianToCopy);
}
