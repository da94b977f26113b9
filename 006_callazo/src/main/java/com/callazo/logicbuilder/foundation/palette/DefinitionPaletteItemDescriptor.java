package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

/**
 * Palette item descriptor backed by a Definition.
 */
public class DefinitionPaletteItemDescriptor<D extends Definition> implements PaletteItemDescriptor {

    /**
     * Subclasses read this field directly, and setDefinition can replace it.
     */
    protected D definition;

    public DefinitionPaletteItemDescriptor(D definition) {
        this.definition = definition;
    }

    /**
     * Gets the display name resource key for this palette item.
     * @return key
     */
    @Override
    public String getDisplayNameResourceKey() {
        return definition.getDisplayNameResourceKey();
    }

    /**
     * Gets the image resource key for this palette item.
     * @return image resource key
     */
    @Override
    public String getImageResourceKey() {
        return definition.getMenuImageResourceKey();
    }

    /**
     * Does nothing; the descriptor keeps its definition whatever the vendor.
     */
    @Override
    public void switchToChannel(VendorIdentifier vendorIdentifier) {
    }

    @Override
    public RestrictionLevel getRestrictionLevel() {
        // Plain definitions are never restricted. The microblock subclass overrides this.
        return RestrictionLevel.None;
    }

    /**
     * Return a copy of this descriptor, but built using the definition from a new Librarian
     * @param librarianToCopy non-null Librarian
     * @return new PaletteItemDescriptor
     */
    @Override
    public PaletteItemDescriptor copy(Librarian librarianToCopy) {
        // Looks the definition up by name in the other librarian. The unchecked cast assumes that
        // librarian returns the same type for that name, and a null result is stored as is.
        D newDefinition = (D)librarianToCopy.getDefinition(definition.getDefinitionName());
        return new DefinitionPaletteItemDescriptor<D>(newDefinition);
    }

    /**
     * Gets the definition.
     * @return definition
     */
    public D getDefinition() {
        return definition;
    }

    /**
     * Sets the definition.
     * @param definition the definition
     */
    public void setDefinition(D definition) {
        this.definition = definition;
    }

    /**
     * Determines if the definition in this object matches the definition in another object
     * @param object The other object to compare to
     * @return true if the two objects are equal
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DefinitionPaletteItemDescriptor)) {
            return false;
        }
        DefinitionPaletteItemDescriptor otherItem = (DefinitionPaletteItemDescriptor)object;
        // Identity, not equals: a copy from another librarian matches only if that librarian
        // returns the very same instance.
        return (definition == otherItem.definition);
    }

    public String toString() {
        return definition.getDefinitionName();
    }
}
