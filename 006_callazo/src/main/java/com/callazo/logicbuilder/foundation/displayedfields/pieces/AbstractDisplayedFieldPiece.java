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
 * The base of pieces that show one displayed field: building one makes the field, adds it to the
 * page's fields and gives it its user interface piece.
 */
public abstract class AbstractDisplayedFieldPiece implements DisplayedFieldPiece {
    private String helpID;

    /** @return the ID of the help page of the field, or null. */
    public String getHelpID() {
        return helpID;
    }

    public void setHelpID(String helpID) {
        this.helpID = helpID;
    }

    /** @return true when the field may be changed only while the program is designed; false here. */
    public boolean isDesignTimeEditableOnly() {
        return false;
    }

    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier,
                                DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields,
                                LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled,
                                EquipmentClassification equipmentClassification) {
        DisplayedField displayedField = getDisplayedField(editor, valueSetIdentifier);
        if (displayedField == null) {
            return null;
        }
        allDisplayedFields.add(displayedField);
        DisplayedField.DisplayedFieldUIInteraction uiInteraction = interaction.createDisplayedFieldComponent(this, displayedField, valueSetIdentifier);
        displayedField.setDisplayedFieldUIInteraction(uiInteraction);
        return uiInteraction;
    }
}
