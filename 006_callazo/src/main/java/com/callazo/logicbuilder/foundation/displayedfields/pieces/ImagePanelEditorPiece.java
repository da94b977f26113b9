package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.util.List;

/**
 A panel that displays an image with fields laid over it. The position and size of each
 field is given by its child pieces (see
 <code>
 ImageFieldPiece
 </code>
 ).

 The UI panel itself is created by the factory interaction, which also builds the
 child UI objects.

 @see ImageFieldPiece
 */
public class ImagePanelEditorPiece implements EditorDefinitionPiece, NamedPiece {
    private String displayNameKey;
    private List<EditorDefinitionPiece> subComponents;
    private Color backgroundColor;

    public ImagePanelEditorPiece(String displayNameKey, List<EditorDefinitionPiece> subComponents, Color backgroundColor) {
        this.displayNameKey = displayNameKey;
        // The list is stored as passed and returned by getChildPieces, so the caller and this
        // piece share it.
        this.subComponents = subComponents;
        this.backgroundColor = backgroundColor;
    }

    /**
     @return the display name key associated with this nameable piece
     */
    public String getDisplayNameKey() {
        return displayNameKey;
    }

    /**
     Get the color used as the background of the image panel.
     @return the background color of the image panel, may be null
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public List<EditorDefinitionPiece> getChildPieces() {
        return subComponents;
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        // Name key and background color carry over unchanged. Only the children are copied, and
        // deepCopy is passed through to them.
        return new ImagePanelEditorPiece(displayNameKey,
                EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy),
                backgroundColor);
    }

    /**
     * Equivalence uses the display name key, compared null-safely, plus the children. The
     * background color is not compared.
     */
    public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp) {
        if(!(obj instanceof ImagePanelEditorPiece))
            return false;

        ImagePanelEditorPiece otherPiece = (ImagePanelEditorPiece)obj;

        if(displayNameKey == null) {
            if(otherPiece.displayNameKey != null)
                return false;
        }
        else {
            if(!otherPiece.displayNameKey.equals(displayNameKey))
                return false;
        }

        return EditorDefinitionPieceUtility.areEquivalentChildrenPresent(this, otherPiece, forHelp);
    }

    @Override public Object buildUIObject(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled bvUIFactory, EquipmentClassification equipmentClassification) {
        // The factory interaction builds the panel and its children, so it is passed to itself as
        // the builder. The equipment classification is not forwarded.
        return interaction.createImagePanel(displayedFieldEditor, this, valueSetIdentifier, interaction, allDisplayedFields, lockedFromUser, bvUIFactory);
    }


}
