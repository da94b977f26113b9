package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

/**
 * Spacer descriptor -- spot in palette with no definition.
 */
public class SpacerPaletteItemDescriptor implements PaletteItemDescriptor {
	/**
	 * The display name and image key may be null. The reader always supplies a non-null
	 * restriction level.
	 */
	private String displayNameResourceKey;
    private String imageKey;
    private RestrictionLevel restrictionLevel;

    /**
     * Constructor
     * @param displayNameResourceKey possibly null menu key
     * @param imageKey possibly null image
     */
	public SpacerPaletteItemDescriptor(String displayNameResourceKey, String imageKey, RestrictionLevel restrictionLevel) {
		this.displayNameResourceKey = displayNameResourceKey;
        this.imageKey = imageKey;
        this.restrictionLevel = restrictionLevel;
	}

	/**
     * Gets the resource key for display name.
	 * @return display name or null if spacer image has not been assigned
	 */
    public String getDisplayNameResourceKey() {
        return displayNameResourceKey;
    }
    
    /**
     * Gets the resource key for the image.
     * @return image or null if no image
     */
    public String getImageResourceKey() {
        return imageKey;
    }

    @Override
    public void switchToChannel(VendorIdentifier vendorIdentifier) {
    }

    @Override
    public RestrictionLevel getRestrictionLevel() {
        return restrictionLevel;
    }

    /**
     * The librarian is not used, because a spacer holds no definition.
     */
    public PaletteItemDescriptor copy(Librarian librarianToCopy) {
        // no need to change these when copying to a new "channel"
		return new SpacerPaletteItemDescriptor(displayNameResourceKey, imageKey, restrictionLevel);
	}    
	
	/**
	 * Comparison
	 * @param object the other object
	 * @return true if the object is equal to this one
	 */
	public boolean equals(Object object) {
		if (!(object instanceof SpacerPaletteItemDescriptor)) {
			return false;
		}

		SpacerPaletteItemDescriptor other = (SpacerPaletteItemDescriptor) object;
		// Equal when both keys match, nulls included, and the restriction levels are the same
		// constant.
		return compare(other.displayNameResourceKey,displayNameResourceKey) && 
        	   compare(other.imageKey, imageKey) &&
               restrictionLevel == other.restrictionLevel;
	}
    
    private boolean compare(String s1, String s2) {
        if ((s1 == null) || (s2 == null)) {
            return (s2 == s1);
        }

        return s1.equals(s2);
    }	

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Spacer");
        if (displayNameResourceKey != null) {
            sb.append(" " + displayNameResourceKey);
        }
        if (imageKey != null) {
            sb.append(" " + imageKey);
        }
        // None is left out of the text. A null level differs from None and prints as "Restriction:
        // null".
        if (restrictionLevel != RestrictionLevel.None) {
            sb.append(" Restriction: " + restrictionLevel);
        }

        return sb.toString();
    }
}
