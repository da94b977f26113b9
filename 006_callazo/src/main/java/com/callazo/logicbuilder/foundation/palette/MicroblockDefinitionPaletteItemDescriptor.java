package com.callazo.logicbuilder.foundation.palette;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

/**
 * This class extends the DefinitionPaletteItemDescriptor to hold a MicroblockDefinition.
 */
public class MicroblockDefinitionPaletteItemDescriptor extends DefinitionPaletteItemDescriptor<MicroblockDefinition> {
    public MicroblockDefinitionPaletteItemDescriptor(MicroblockDefinition definition) {
        super(definition);
    }

    /**
     * Return a copy of this descriptor, but built using the definition from a new Librarian
     * @param librarianToCopy non-null Librarian
     * @return new PaletteItemDescriptor
     */
    public PaletteItemDescriptor copy(Librarian librarianToCopy) {
        // Builds the subclass again, so the copy still takes its restriction level from the
        // definition.
        MicroblockDefinition newDefinition = (MicroblockDefinition)librarianToCopy.getDefinition(definition.getDefinitionName());
        return new MicroblockDefinitionPaletteItemDescriptor(newDefinition);
    }

    /**
     * Determines if the definition in this object matches the definition in another object
     * @param object The other object to compare to
     * @return true if the two objects are equal
     */
    public boolean equals(Object object) {
        // Only another microblock descriptor matches from this side, even when a base descriptor
        // holds the same definition.
        if (!(object instanceof MicroblockDefinitionPaletteItemDescriptor)) {
            return false;
        }
        MicroblockDefinitionPaletteItemDescriptor otherItem = (MicroblockDefinitionPaletteItemDescriptor)object;
        return (definition == otherItem.definition);
    }

    @Override
    public RestrictionLevel getRestrictionLevel() {
        // Unlike the base class, the level comes from the microblock definition rather than always
        // None.
        return definition.getRestrictionLevel();
    }
}
