package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 A field in an ImagePanel. This piece is a wrapper around a property piece, which is
 the piece that determines what property to display in the field.
 @see ImagePanelEditorPiece
 */
public class ImageFieldPiece implements EditorDefinitionPiece {
    private PropertyDisplayedFieldPiece childPiece;
    private List<EditorDefinitionPiece> subComponents = new ArrayList<EditorDefinitionPiece>();
    private FieldInfo fieldInfo;
    private boolean isDesignTimeEditableOnly;

    /**
     Construct an ImageFieldPiece specifying the position and size of this field, as well as
     the property piece that specifies the property this field displays.
     @param childPiece the property displayed field piece
     @param fieldInfo the position, size, and color of the field in the image
     @param designTimeEditableOnly true if this field is only editable in a design time context (as opposed to run time)
     */
    public ImageFieldPiece(PropertyDisplayedFieldPiece childPiece, FieldInfo fieldInfo, boolean designTimeEditableOnly) {
        this.childPiece = childPiece;
        // The child piece is the only entry in this list, so getChildPieces always returns exactly
        // one piece.
        subComponents.add(childPiece);
        this.fieldInfo = fieldInfo;
        isDesignTimeEditableOnly = designTimeEditableOnly;
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this piece's children.
     */
    public List<EditorDefinitionPiece> getChildPieces() {
        return subComponents;
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        // The FieldInfo is rebuilt so the copy gets its own instance, while the Color object is
        // shared. The cast relies on childPiece.copy returning a PropertyDisplayedFieldPiece,
        // which the subclass copy methods shown here do.
        return new ImageFieldPiece((PropertyDisplayedFieldPiece)childPiece.copy(deepCopy),
                new FieldInfo(fieldInfo.xOffSet, fieldInfo.yOffSet, fieldInfo.width, fieldInfo.height, fieldInfo.color),
                isDesignTimeEditableOnly);
    }

    /**
     * Equivalence means equal FieldInfo plus equivalent children; isDesignTimeEditableOnly is not
     * compared.
     */
    public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp) {
        if(!(obj instanceof ImageFieldPiece))
            return false;

        ImageFieldPiece otherPiece = (ImageFieldPiece)obj;
        if(!fieldInfo.equals(otherPiece.fieldInfo))
            return false;

        return EditorDefinitionPieceUtility.areEquivalentChildrenPresent(this, otherPiece, forHelp);
    }

    /**
     @return true if this field is only editable in a design time context (as opposed to run time)
     */
    public boolean isDesignTimeEditableOnly() {
        return isDesignTimeEditableOnly;
    }


    /**
     @return
     The UI component built for the child property piece, or null if the displayed field
     or its UI interaction could not be created.
     */
    public Object buildUIObject(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction builderInteractionsFactory, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUserInterface, DesignTimeEnabled designTimeEnabledInterface, EquipmentClassification equipmentClassification) {

        // A null field means no UI is built and null is returned. PropertyDisplayedFieldPiece
        // returns null when a custom displayed field class fails to load.
        DisplayedField newField = childPiece.getDisplayedField(displayedFieldEditor, valueSetIdentifier);
        if(newField == null) {
            System.out.println("Failed to create displayed field.");
            return null;
        }

        // The field is recorded before its interaction is created. If the factory then returns
        // null, the field stays in allDisplayedFields with no UI interaction set.
        allDisplayedFields.add(newField);

        DisplayedField.DisplayedFieldUIInteraction interaction = builderInteractionsFactory.createDisplayedFieldComponent(childPiece, newField, valueSetIdentifier);
        if(interaction == null)
            return null;
        newField.setDisplayedFieldUIInteraction(interaction);

        // Either condition turns editing off, and neither check turns it back on, so the two
        // checks can run in either order.
        if(lockedFromUserInterface.isLockedFromUser())
            interaction.setEditable(false);

        // A design-time-only field stays editable only while designTimeEnabledInterface reports
        // design time.
        if(isDesignTimeEditableOnly())
            if(!designTimeEnabledInterface.isDesignTime())
                interaction.setEditable(false);

        return interaction.getActualUIObject();
    }

    /**
     Get the position, size, and color of the field in the image.
     @return the FieldInfo object
     */
    public FieldInfo getFieldInfo() {
        return fieldInfo;
    }

    /**
     Holds information about an field within an image.
     @see ImageFieldPiece
     */
    public static class FieldInfo {
        private int xOffSet, yOffSet;
        private int width, height;
        private Color color;

        /**
         Create a FieldInfo object from the specified values
         @param xOffSet the horizontal position, in pixels, of the field
         @param yOffSet the vertical position, in pixels, of the field
         @param width the width, in pixels, of the field
         @param height the height, in pixels, of the field
         @param color the color of the field
         */
        public FieldInfo(int xOffSet, int yOffSet, int width, int height, Color color) {
            this.xOffSet = xOffSet;
            this.yOffSet = yOffSet;
            this.width = width;
            this.height = height;
            this.color = color;
        }

        /**
         @return the horizontal position, in pixels, of this field
         */
        public int getXOffSet() {
            return xOffSet;
        }

        /**
         @return the vertical position, in pixels, of this field
         */
        public int getYOffSet() {
            return yOffSet;
        }

        /**
         @return the width, in pixels, of this field
         */
        public int getWidth() {
            return width;
        }

        /**
         @return the height, in pixels, of this field
         */
        public int getHeight() {
            return height;
        }

        /**
         @return the color of this field
         */
        public Color getColor() {
            return color;
        }

        /**
         Retrieves the RGB values of the color associated with this field
         separated by commas e.g. "255,0,0".
         @return the color (in RGB) associated with this field.
         @see java.awt.Color
         */
        public String getColorAsString() {
            // The color must be non-null here, or this throws NullPointerException. For example,
            // Color(0, 128, 255) gives "0,128,255", with no alpha.
            return "" + color.getRed() + ',' + color.getGreen() + ',' + color.getBlue();
        }

        /**
         * ImageFieldPiece.isEquivalent relies on this comparison of offsets, size and color.
         */
        @Override public boolean equals(Object obj) {
            if(obj instanceof FieldInfo) {
                FieldInfo other = (FieldInfo)obj;

                if(other.xOffSet != xOffSet)
                    return false;
                if(other.yOffSet != yOffSet)
                    return false;
                if(other.width != width)
                    return false;
                if(other.height != height)
                    return false;

                if(color == null ? other.color != null : !color.equals(other.color))
                    return false;

                return true;
            }
            return false;
        }
    }
}
