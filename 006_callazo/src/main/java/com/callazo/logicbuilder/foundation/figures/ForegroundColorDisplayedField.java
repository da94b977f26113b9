/*
 * Edits one colour of a figure through a string value that holds a signed ARGB integer. setValue
 * checks the text, does nothing when the colour is unchanged, and otherwise records the old colour
 * on the interaction's undo list, applies the new one and reports the change. getColor and
 * applyColor are the only places that touch the figure, so a subclass aims the whole flow at
 * another colour by overriding those two, as the background field does. Undoing swaps the colours
 * and pushes the replaced one back, so undo and redo alternate through the same memento class.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

import java.awt.Color;

/**
 * Field that edits the foreground color of a figure. The value is the color's RGB as an integer
 * (Color.getRGB), as the color editors give it.
 */
public class ForegroundColorDisplayedField extends AbstractFigureDisplayedField {

    /**
     * Supplied by the owner of the figure: it receives the undo steps and the notice that the
     * figure must be redrawn.
     */
    public interface Interaction {
        void figureChanged();
        void addUndoMemento(Memento memento);
    }

    protected final Figure figure;
    protected final Interaction interaction;
    private final Choices colorChoices;
    private final LanguageInfo languageInfo;
    private final DisplayedFieldPiece displayedFieldPiece;
    /**
     * Stays null until a UI attaches itself; notificationOfDisplayedFieldChange does nothing while
     * it is null.
     */
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;

    /**
     * @param colorChoices the colors offered, or null for any color
     * @param languageInfo the language of the program, or null where the field does not need it
     */
    public ForegroundColorDisplayedField(Figure figure, Choices colorChoices, LanguageInfo languageInfo, Interaction interaction,
                                         DisplayedFieldPiece displayedFieldPiece) {
        this.figure = figure;
        this.colorChoices = colorChoices;
        this.languageInfo = languageInfo;
        this.interaction = interaction;
        this.displayedFieldPiece = displayedFieldPiece;
    }

    /** @return the color this field edits. */
    protected Color getColor() {
        return figure.getForeground();
    }

    /** Gives the figure the color, without an undo step. */
    protected void applyColor(Color color) {
        figure.setForeground(color);
    }

    public EditorType getEditorType() {
        return EditorType.COLOR;
    }

    public Object getEditorHint() {
        return null;
    }

    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return null;
    }

    public String getValue() {
        // getRGB includes the alpha bits, so opaque red gives "-65536" (0xFFFF0000), not a
        // positive number.
        return Integer.toString(getColor().getRGB());
    }

    /**
     * An unchanged color gives no undo step and no change notice.
     */
    public DisplayedFieldError setValue(String value) {
        DisplayedFieldError error = validate(value, getEditorType());
        if (error != null) return error;
        // The true flag keeps the alpha from the value: "-65536" is opaque red, while "16711680"
        // (0x00FF0000) is red with alpha 0, fully transparent.
        Color color = new Color(Integer.parseInt(value.trim()), true);
        // Color equality compares alpha too, so a change in transparency alone still counts as a
        // change.
        if (color.equals(getColor())) return null;
        // The memento must take the colour before applyColor runs, or it would hold the new colour
        // and undo would change nothing.
        interaction.addUndoMemento(new ColorMemento(getColor()));
        applyColor(color);
        interaction.figureChanged();
        return null;
    }

    public boolean hasChoices() {
        return colorChoices != null;
    }

    public Choices getChoices() {
        return colorChoices;
    }

    /** A minus sign and digits only. */
    public char validate(char character) {
        // Returning 0 rejects the typed character; spaces are refused here even though validate
        // trims them off a whole value.
        return Character.isDigit(character) || character == '-' ? character : 0;
    }

    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        // A value beyond the int range fails here, so "4294901760" is refused and opaque red must
        // be written as "-65536"; a null value fails on trim and is caught the same way.
        try {
            Integer.parseInt(potentialValue.trim());
            return null;
        } catch (RuntimeException e) {
            return new InvalidColorError();
        }
    }

    public DisplayedFieldError validate() {
        return null;
    }

    public DisplayedFieldError validateFieldStandAlone() {
        return validate();
    }

    public LanguageInfo getControlProgramLanguageInfo() {
        return languageInfo;
    }

    public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    public void notificationOfDisplayedFieldChange() {
        if (displayedFieldUIInteraction != null) displayedFieldUIInteraction.update();
    }

    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }

    private class InvalidColorError implements DisplayedFieldError {
        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("Invalid-value");
        }
    }

    /**
     * Puts the old color back and leaves the color it replaced for redo.
     */
    private class ColorMemento implements Memento {
        private final Color oldColor;

        ColorMemento(Color oldColor) {
            this.oldColor = oldColor;
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            // Read before applying, so that the redo memento holds the colour this undo replaces.
            Color currentColor = getColor();
            applyColor(oldColor);
            undoList.add(new ColorMemento(currentColor));
            modifiable.setModified(false, 4);
        }

        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("Changed-color");
        }
    }
}
