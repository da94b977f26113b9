/*
 * A leaf piece with no state and no children; copying gives a new spacer whatever deepCopy says,
 * and building it asks the factory interaction for a vertical spacer.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * A vertical gap between pieces of a property page.
 */
public class VerticalSpacerEditorPiece implements EditorDefinitionPiece {

    public List<EditorDefinitionPiece> getChildPieces() {
        return Collections.emptyList();
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new VerticalSpacerEditorPiece();
    }

    /**
     * Compares exact classes, so an instance of a subclass is not equivalent, null gives false,
     * and strictly plays no part.
     */
    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean strictly) {
        return otherPiece != null && otherPiece.getClass() == VerticalSpacerEditorPiece.class;
    }

    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier,
                                DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields,
                                LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled,
                                EquipmentClassification equipmentClassification) {
        // A spacer makes no displayed field, so allDisplayedFields is left as it was, and the
        // other arguments go unused.
        return interaction.createVerticalSpacer(this);
    }

    public String toString() {
        return "VerticalSpacerEditorPiece";
    }
}
