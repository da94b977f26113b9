package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceInstance;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

import java.util.ArrayList;
import java.util.List;

/**
 * Field that edits a text figure's direction, offering "normal" and "vertical" as choices.
 */
public class TextDirectionDisplayedField extends AbstractFigureDisplayedField {
    private TextDisplayedField.TextEditor textEditor;
    private LanguageInfo languageInfo;
    private TextFigure textFigure;
    private DisplayedFieldPiece displayedFieldPiece;
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;
    private Choices directionChoices;
    private List<Choice> choiceList;

    public TextDirectionDisplayedField(TextDisplayedField.TextEditor textEditor, LanguageInfo languageInfo, TextFigure textFigure, DisplayedFieldPiece displayedFieldPiece) {
        this.textEditor = textEditor;
        this.languageInfo = languageInfo;
        this.textFigure = textFigure;
        this.displayedFieldPiece = displayedFieldPiece;
        choiceList = new ArrayList<Choice>();
        directionChoices = new Choices("Directions", choiceList);
        populateChoices();
    }
    /**
     * Clears the list first, so repeated calls do not duplicate the two entries.
     */
    private void populateChoices() {

        choiceList.clear();
        choiceList.add(new ChoiceInstance(null, "normal", "normal"));
        choiceList.add(new ChoiceInstance(null, "vertical", "vertical"));
    }

    public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    public EditorType getEditorType() {
        return EditorType.TEXT_DIRECTION;
    }

    public Object getEditorHint() {
        return null;
    }

    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return textEditor;
    }

    public String getValue() {
        return textFigure.getDirection();
    }

    /**
     * Any value is stored; neither this method nor validate checks it against the choices. An undo
     * step is recorded even when the direction does not change.
     */
    public DisplayedFieldError setValue(String value) {


        String oldDirection = textFigure.getDirection();
        textFigure.setDirection(value);
        // The memento is built after the change but from the saved old direction, so undo returns
        // to it.
        TextDirectionMemento memento = new TextDirectionMemento(oldDirection, textFigure);
        textEditor.addUndoMemento(memento);

        textEditor.figureChanged();

        return null;
    }

    private class TextDirectionMemento implements Memento {

        private String oldDirection;
        private TextFigure figure;

        public TextDirectionMemento(String oldDirection, TextFigure figure) {
            this.oldDirection = oldDirection;
            this.figure = figure;
        }

        /**
         * Reads the current direction before overwriting it, so the pushed memento reverses this
         * restore.
         */
        public void restore(UndoList undoList, Modifiable modifiable) {
            String oldDirection = figure.getDirection();
            figure.setDirection(this.oldDirection);
            Memento memento = new TextDirectionMemento(oldDirection, figure);
            undoList.add(memento);
            modifiable.setModified(false, 4);
        }

        public String getDescription(LanguageInfo languageInfo) {
            return "Changed text direction";
        }
    }

    public boolean hasChoices() {
        return true;
    }

    public Choices getChoices() {
        return directionChoices;
    }

    /**
     * Every character yields 0.
     */
    public char validate(char character) {
        return (char)0;
    }

    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        return null;
    }

    public DisplayedFieldError validate() {
        return null;
    }

    public DisplayedFieldError validateFieldStandAlone() {
        return this.validate();
    }

    /**
     * Returns the language info given to the constructor, where the other figure fields here
     * return null.
     */
    public LanguageInfo getControlProgramLanguageInfo() {
        return languageInfo;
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
