/*
 * Exposes a text figure's background-transparency flag as a BOOL displayed field whose value is
 * the string "true" or "false". setValue parses the string and skips an unchanged flag. Otherwise
 * it sets the figure, then records a TransparentBackgroundColorMemento through the Interaction
 * before announcing the change. In TextFigureDefinition the same instance is also handed to the
 * background color field, and TextFigureDisplayedFieldEditor serves as its Interaction.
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

/**
 * Class to handle Transparent Background Displayed Field
 */
public class TransparentBackgroundDisplayedField extends AbstractFigureDisplayedField {

    private TextFigure figure;
    private TransparentBackgroundDisplayedField.Interaction interaction;
    private DisplayedFieldPiece displayedFieldPiece;
    /**
     * Stays null until setDisplayedFieldUIInteraction; notificationOfDisplayedFieldChange uses it
     * unchecked, while updateValues checks for null.
     */
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;

    /**
     * Create a TransparentBackgroundDisplayedField
     * @param figure The TextFigure
     * @param interaction The Interaction
     * @param displayedFieldPiece The DisplayedFieldPiece
     */
    public TransparentBackgroundDisplayedField(TextFigure figure, TransparentBackgroundDisplayedField.Interaction interaction,
            DisplayedFieldPiece displayedFieldPiece) {
        this.figure = figure;
        this.interaction = interaction;
        this.displayedFieldPiece = displayedFieldPiece;
    }

    @Override
    public Choices getChoices() {
        return null;
    }

    @Override
    public Object getEditorHint() {
        return null;
    }

    @Override
    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return null;
    }

    @Override
    public EditorType getEditorType() {
        return EditorType.BOOL;
    }

    @Override
    public LanguageInfo getControlProgramLanguageInfo() {
        return null;
    }

    @Override
    public String getValue() {
        // Boolean.toString yields exactly "true" or "false", the format setValue and validate
        // parse.
        return Boolean.toString(figure.isBackgroundTransparent());
    }

    @Override
    public boolean hasChoices() {
        return false;
    }

    @Override
    public void notificationOfDisplayedFieldChange() {
        displayedFieldUIInteraction.update();
    }

    @Override
    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }

    @Override
    public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    @Override
    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        try {
            // Boolean.valueOf(String) yields true only for "true" in any letter case and false for
            // every other string, including "yes" or null.
            Boolean.valueOf(potentialValue);
        } catch (Exception e) {
            e.printStackTrace();
            return new TransparentBackgroundError();
        }
        return null;
    }

    @Override
    public DisplayedFieldError setValue(String value) {
        try {
            Boolean isTransparent = Boolean.valueOf(value);
            // The unboxed comparison means writing the current state, for example "false" when
            // already opaque, adds no undo entry and fires no change.
            if (figure.isBackgroundTransparent() == isTransparent) {
                return null;
            }
            figure.setBackgroundTransparent(isTransparent);
            // The flag is already updated, so negating it recovers the previous state: changing
            // false to true stores wasTransparent = false.
            Memento memento = new TransparentBackgroundColorMemento(!figure.isBackgroundTransparent(), figure);
            interaction.addUndoMemento(memento);
            // figureChanged comes last, after both the figure and the undo list are updated.
            interaction.figureChanged();
        } catch (Exception e) {
            e.printStackTrace();
            return new TransparentBackgroundError();
        }
        return null;
    }


    /**
     * Handle Transparent Background color memento
     */
    private class TransparentBackgroundColorMemento implements Memento {

        /**
         * State to apply on restore, that is, the flag from before the recorded change.
         */
        boolean wasTransparent;
        TextFigure figure;

        /**
         * Create TransparentBackgroundColorMemento
         * @param wasTransparent Is it transparent
         * @param figure The TextFigure
         */
        public TransparentBackgroundColorMemento(boolean wasTransparent, TextFigure figure) {
            this.wasTransparent = wasTransparent;
            this.figure = figure;
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            figure.setBackgroundTransparent(wasTransparent);
            // The inverse memento holds the opposite flag so the restore can itself be reversed;
            // restoring wasTransparent = false pushes one with true.
            Memento memento = new TransparentBackgroundColorMemento(!wasTransparent, figure);
            undoList.add(memento);
            modifiable.setModified(false, 4);
        }

        public String getDescription(LanguageInfo languageInfo) {
            // Unlike TextMemento, this memento supplies a description, looked up by key in the
            // given language.
            return languageInfo.getText("Changed-background-transparency");
        }

    }

    /**
     * Class to handle Transparent Background error
     */
    private class TransparentBackgroundError implements DisplayedFieldError {

        public String getMessage(LanguageInfo languageInfo) {
            // Single generic message returned for any value that setValue or validate rejects.
            return languageInfo.getText("Invalid-value");
        }

    }

    /**
     * Checks if this DisplayedField has a valid value and returns an error if it does not.
     *
     * @return	Null if there are no errors. Otherwise, a DisplayedFieldError object.
     */
    @Override
    public DisplayedFieldError validate() {
        // Accepts any stored state; only string input goes through validate(String, EditorType).
        return null;
    }

    @Override
    public DisplayedFieldError validateFieldStandAlone() {
        return validate();
    }

    @Override
    public char validate(char character) {
        return character;
    }

    /**
     * Pushes the figure's current flag to the UI if one is attached, and does nothing before
     * setDisplayedFieldUIInteraction.
     */
    void updateValues() {
        if (displayedFieldUIInteraction != null) {
            displayedFieldUIInteraction.update();
        }
    }


    /**
     * Interaction interface
     */
    public interface Interaction {

        /**
         * Implemented by TextFigureDisplayedFieldEditor; setValue calls addUndoMemento before
         * figureChanged.
         */
        void figureChanged();
        void addUndoMemento(Memento memento);

    }
}
