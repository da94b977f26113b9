package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * One piece of a property page definition: a field, or a row, panel, tab or other layout piece
 * holding child pieces.
 */
public interface EditorDefinitionPiece {

    /**
     * @return the child pieces, in order; empty for a piece without children.
     */
    List<EditorDefinitionPiece> getChildPieces();

    /**
     * @param deepCopy true to copy the child pieces as well.
     */
    EditorDefinitionPiece copy(boolean deepCopy);

    /**
     * @return true when the other piece is the same kind and shows the same thing.
     */
    boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean strictly);

    /**
     * Builds the user interface object of this piece (and of its children) through the factory
     * interaction, and adds the displayed fields it makes to the list.
     *
     * @return the user interface object, or null when the piece is not shown.
     */
    Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier,
                         DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields,
                         LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled,
                         EquipmentClassification equipmentClassification);
}
