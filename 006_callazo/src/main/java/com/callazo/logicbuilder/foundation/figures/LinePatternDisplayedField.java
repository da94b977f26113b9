package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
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

/**
 * Used to define the line pattern of a figure.
 */
public class LinePatternDisplayedField extends AbstractFigureDisplayedField {

    public interface Interaction {
        void figureChanged();
        void addUndoMemento(Memento memento);
    }

    private Figure figure;
    private Interaction interaction;
    private DisplayedFieldPiece displayedFieldPiece;
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;

    public LinePatternDisplayedField(Figure figure, Interaction interaction, DisplayedFieldPiece displayedFieldPiece) {
        this.figure = figure;
        this.interaction = interaction;
        this.displayedFieldPiece = displayedFieldPiece;
    }

    public EditorType getEditorType() {
        return EditorType.LINE_PATTERN;
    }

    public Object getEditorHint() {
        return null;
    }

    /**
     * There is no editor; undo steps and change notices go through the Interaction instead.
     */
    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return null;
    }

    /**
     * Produces "key;foreground;background", with the colors as getRGB integers. The key part is
     * empty when the figure has no pattern. Foreground and background must be non-null.
     */
    public String getValue() {
        String key = "";
        if (figure.getLinePattern()!=null) key = figure.getLinePattern().getKey();
        return key + ";"
                + figure.getForeground().getRGB() + ";"
                + figure.getBackground().getRGB();
    }

    /**
     * Only the text before the first ';' is used as the pattern key, so the colors in a value
     * taken from getValue are ignored.
     */
    public DisplayedFieldError setValue(String value) {
        int indexOfColon = value.indexOf(";");
        if (indexOfColon!=-1) value = value.substring(0, indexOfColon);
        StrokePattern pattern = PatternLord.getInstance().getStrokePattern(value);
        if (pattern==null) return new InvalidLinePattern();
        // Patterns are compared by reference, so this shortcut applies only when the lookup
        // returns the same object the figure already holds.
        if (pattern == figure.getLinePattern()) return null;
        // The old pattern may be null; restoring the memento then puts null back.
        LinePatternMemento linePatternMemento = new LinePatternMemento(figure.getLinePattern(), figure);
        interaction.addUndoMemento(linePatternMemento);
        figure.setLinePattern(pattern);
        interaction.figureChanged();
        return null;
    }

    private class InvalidLinePattern implements DisplayedFieldError {
        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("Invalid-Line-Type");
        }
    }

    public boolean hasChoices() {
        return false;
    }

    public Choices getChoices() {
        return null;
    }

    /**
     * Every character passes through; checking happens on the whole value.
     */
    public char validate(char character) {
        return character;
    }

    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        // The value has the form key;foreground;background, only the key is checked
        int indexOfColon = potentialValue.indexOf(";");
        if (indexOfColon!=-1) potentialValue = potentialValue.substring(0, indexOfColon);
        StrokePattern pattern = PatternLord.getInstance().getStrokePattern(potentialValue);
        if (pattern==null) return new InvalidLinePattern();
        return null;
    }

    /**
     * Checks the figure's current value with the same key lookup used for edited input.
     */
    public DisplayedFieldError validate() {
        return this.validate(this.getValue(), EditorType.LINE_PATTERN);
    }

    public DisplayedFieldError validateFieldStandAlone() {
        return this.validate();
    }

    public LanguageInfo getControlProgramLanguageInfo() {
        return null;
    }

    public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    void updateValues() {
        if (displayedFieldUIInteraction!=null) displayedFieldUIInteraction.update();
    }

    private class LinePatternMemento implements Memento {
        StrokePattern oldPattern;
        Figure figure;
        public LinePatternMemento(StrokePattern oldPattern, Figure figure) {
            this.oldPattern = oldPattern;
            this.figure = figure;
        }
        /**
         * Captures the current pattern before overwriting it, so the pushed memento reverses this
         * restore.
         */
        public void restore(UndoList undoList, Modifiable modifiable) {
            StrokePattern currentPattern = figure.getLinePattern();
            figure.setLinePattern(oldPattern);
            Memento memento = new LinePatternMemento(currentPattern, figure);
            undoList.add(memento);
            modifiable.setModified(false, 4);
        }

        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("Changed_pattern");
        }
    }

    /**
     * Requires setDisplayedFieldUIInteraction to have been called first.
     */
    public void notificationOfDisplayedFieldChange() {
        displayedFieldUIInteraction.update();
    }

    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }
}
