/*
 * Groups child pieces into one panel. When building, the factory turns each child into its UI
 * object, then the interaction wraps the resulting list in a blank panel. Copying and equivalence
 * both go through the shared piece utility.
 */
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
 * A plain panel holding child pieces, one below the other.
 */
public class BlankPanelPiece implements EditorDefinitionPiece {
    /**
     * The list is stored as given, and getChildPieces returns that same list, so changes made
     * through it change this panel.
     */
    private final List<EditorDefinitionPiece> childPieces;

    public BlankPanelPiece(List<EditorDefinitionPiece> childPieces) {
        this.childPieces = childPieces;
    }

    public List<EditorDefinitionPiece> getChildPieces() {
        return childPieces;
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        // The children are copied through the utility, which receives the deepCopy flag.
        return new BlankPanelPiece(EditorDefinitionPieceUtility.copyEditorDefinitionPiece(childPieces, deepCopy));
    }

    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean strictly) {
        // The other piece may be a subclass (instanceof), and its children must also be equivalent
        // according to the utility with the same strictness.
        return otherPiece instanceof BlankPanelPiece && EditorDefinitionPieceUtility.areEquivalentChildrenPresent(this, otherPiece, strictly);
    }

    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier,
                                DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields,
                                LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled,
                                EquipmentClassification equipmentClassification) {
        // The same allDisplayedFields list is passed on, so fields built by the children are added
        // to the caller's list.
        List content = DisplayedFieldFactory.createChildUIObjects(editor, this, valueSetIdentifier, interaction, allDisplayedFields,
                lockedFromUser, designTimeEnabled, equipmentClassification);
        return interaction.createBlankPanel(this, content);
    }

    public String toString() {
        // Calls size() on the list, so a panel made with a null list throws a NullPointerException
        // here.
        return "BlankPanelPiece " + childPieces.size() + " children";
    }
}
