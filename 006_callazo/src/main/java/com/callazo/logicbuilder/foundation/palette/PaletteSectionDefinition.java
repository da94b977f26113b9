/*
 * Holds one palette section as read from the layout XML: its resource keys, ordered item
 * descriptors, sort order, visibility conditional, owning library and restriction level. Values
 * are set once in the constructor and only read after that. Equality compares every field and then
 * the items pair by pair in order.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.userinterface.graphical.palette.restrictor.PaletteItemRestrictor;

import java.util.List;

/**
 * Description of a palette.
 */
public class PaletteSectionDefinition {
	private String                      displayNameResourceKey;
	private String                      imageResourceKey;
	private String                      mnemonicResourceKey;
	/**
	 * Stored as the list passed in, not a copy, and getItems returns that same list.
	 */
	private List<PaletteItemDescriptor> items;
	private int                         order;
    private Conditional conditional;
    private String libraryName;
    private RestrictionLevel restrictionLevel;

    /**
     * Id strings match the palette element's conditional attribute; toString gives the display
     * text rather than the constant name.
     */
    public enum Conditional {
        Always("Always visible", null) {
            // Always has a null id, so the inherited isID would throw NullPointerException on
            // this.id.equals; this override matches exactly when the attribute is absent.
            @Override
            public boolean isID(String id) {
                return id == null;
            }
        },
        Developer("Only visible when in developer mode", "developer-only"),
        InsideMultiblock("Only visible when inside custom microblocks", "inside-multiblock"),
        OutsideMultiblock("Only visible when outside custom microblocks", "outside-multiblock");

        private String displayText;
        private String id;

        Conditional(String displayText, String id) {
            this.displayText = displayText;
            this.id = id;
        }

        @Override
        public String toString() {
            return displayText;
        }

        public String getID() {
            return id;
        }

        /**
         * For constants with a non-null id, a null argument returns false.
         */
        public boolean isID(String id) {
            return this.id.equals(id);
        }
    }
    
	/**
	 * Constructor
	 * @param displayNameResourceKey key that is the name of the palette
	 * @param items List of items for this palette
	 */
	public PaletteSectionDefinition(String displayNameResourceKey, String imageResourceKey, String mnemonicResourceKey,
                                    List<PaletteItemDescriptor> items, int order, Conditional conditional, String libraryName,
                                    RestrictionLevel restrictionLevel) {
        this.libraryName = libraryName;
		this.order                  = order;
		this.displayNameResourceKey = displayNameResourceKey;
		this.imageResourceKey       = imageResourceKey;
		this.mnemonicResourceKey    = mnemonicResourceKey;
		this.items                  = items;
        this.conditional = conditional;
        this.restrictionLevel = restrictionLevel;
    }

	/**
	 * Gets the display name resource key.
	 * @return key
	 */
	public String getDisplayNameResourceKey() { return displayNameResourceKey; }

	/**
	 * Gets the image resource key.
	 * @return key
	 */
	public String getImageResourceKey() { return imageResourceKey; }

	/**
	 * Gets the items.
	 * @return items
	 */
	public List<PaletteItemDescriptor> getItems() { return items; }

	public String getMnemonicResourceKey() { return mnemonicResourceKey; }

    public int getOrder() {
		return order;
	}

    public Conditional getConditional() { return conditional; }

    public String getLibraryName() {
        return libraryName;
    }

    public RestrictionLevel getRestrictionLevel() {
        return restrictionLevel;
    }

    /**
     * Delegates to the restrictor using this section's level, which PaletteReader never sets to
     * null.
     */
    public boolean isRestricted(PaletteItemRestrictor restrictor) {
        return restrictor.isRestricted(getRestrictionLevel());
    }

	/**
	 * Comparison
	 * @param object the other object
	 * @return true if the object is equal to this one
	 */
	public boolean equals(Object object) {
		if (!(object instanceof PaletteSectionDefinition)) {
			return false;
		}

		PaletteSectionDefinition other = (PaletteSectionDefinition) object;
		// Strings go through the null-safe compare; the enum fields are compared by identity,
		// which is enough for enum constants.
		boolean match = compare(other.displayNameResourceKey, displayNameResourceKey) &&
                        compare(other.imageResourceKey, imageResourceKey) &&
                        compare(other.mnemonicResourceKey, mnemonicResourceKey) &&
                        compare(other.libraryName, libraryName) &&
                        other.order == order &&
                        other.conditional == conditional &&
                        other.restrictionLevel == restrictionLevel;
		if (!match) {
			return false;
		}

		// Comparing sizes first keeps the loop below from reading past the end of the other list.
		if (items.size() != other.items.size())
			return false;

		boolean result = true;
		// The loop stops at the first pair whose equals returns false, so items must match in the
		// same positions. For example, [A, B] does not equal [B, A].
		for (int x = 0; result && x < items.size(); x++) {
			PaletteItemDescriptor item1 = items.get(x);
			PaletteItemDescriptor item2 = other.items.get(x);
			if (! item1.equals(item2)) {
				result = false;
			}
		}
		return result;
	}
    
    /**
     * Two nulls count as equal and a single null as unequal; otherwise String.equals decides.
     */
    private boolean compare(String s1, String s2) {
        if ((s1 == null) || (s2 == null)) {
            return (s2 == s1);
        }

        return s1.equals(s2);
    }
    
	public String toString() {
		// Shows only the item count, not the items themselves.
		return displayNameResourceKey + " Items: " + items.size() + " Order: " + order + " Library: " + libraryName;
	}
}
