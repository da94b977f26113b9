/*
 * Exposes a text figure's text as an editable displayed field of editor type TEXT. Reads go
 * straight to the figure. Writes through setValue flatten newlines and skip unchanged text.
 * Otherwise they hand a TextMemento of the old text to the supplied TextEditor, update the figure,
 * and then tell the editor it changed. The TextEditor is this field's only route to undo handling
 * and change notification, and the UI interaction handle must be set before
 * notificationOfDisplayedFieldChange is called.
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
 * Class to handle Text Displayed Field
 */
public class TextDisplayedField extends AbstractFigureDisplayedField {

    /**
     * Receives undo mementos and change notifications; in TextFigureDefinition this is the
     * TextFigureDisplayedFieldEditor that builds this field.
     */
    private TextEditor textEditor;
    private LanguageInfo languageInfo;
    private TextFigure textFigure;
    private DisplayedFieldPiece displayedFieldPiece;
    /**
     * Null until setDisplayedFieldUIInteraction runs; notificationOfDisplayedFieldChange
     * dereferences it without a check.
     */
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;

    /**
     * Create a TextDisplayedField
     * @param textEditor The TextEditor for this DisplayedField
     * @param languageInfo The LanguageInfo
     * @param textFigure The TextFigure
     * @param displayedFieldPiece The DisplayedFieldPiece
     */
    public TextDisplayedField(TextEditor textEditor, LanguageInfo languageInfo, TextFigure textFigure,
            DisplayedFieldPiece displayedFieldPiece) {
        this.textEditor = textEditor;
        this.languageInfo = languageInfo;
        this.textFigure = textFigure;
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
        return textEditor;
    }

    @Override
    public EditorType getEditorType() {
        return EditorType.TEXT;
    }

    @Override
    public LanguageInfo getControlProgramLanguageInfo() {
        return languageInfo;
    }

    @Override
    public String getValue() {
        return textFigure.getText();
    }

    @Override
    public DisplayedFieldError setValue(String value) {
        // Only '\n' is replaced, so "a\nb" becomes "a b" while '\r' is kept; value must be
        // non-null or replace throws NullPointerException.
        value = value.replace('\n',' ');   //Replace end line with space

        // Comparing after the replacement means re-entering the same text, with or without
        // newlines, adds no undo entry and fires no change.
        if (value.equals(textFigure.getText())) {
            return null;
        }

        String oldText = textFigure.getText();
        // The memento keeps the text from before this edit; figureChanged is called last so the
        // editor is notified only after the figure holds the new text.
        TextMemento memento = new TextMemento(oldText, textFigure);
        textEditor.addUndoMemento(memento);
        textFigure.setText(value);
        textEditor.figureChanged();

        // Always null: a text change is never rejected here.
        return null;
    }

    @Override
    public boolean hasChoices() {
        return false;
    }

    @Override
    public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    @Override
    public DisplayedFieldError validate() {
        // Any text is accepted, so all validation entry points below report no error and pass
        // characters through unchanged.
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

    @Override
    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        return null;
    }


    /**
     * Class to handle updating the TextFigure memento
     */
    private class TextMemento implements Memento {

        String text;
        TextFigure figure;

        /**
         * Create the Memento
         * @param text The text
         * @param figure The TextFigure
         */
        public TextMemento(String text, TextFigure figure) {
            this.text = text;
            this.figure = figure;
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            // Captures the text being replaced so the inverse memento can reapply it; undoing
            // "new" back to "old" pushes a memento that holds "new".
            String oldText = new String(figure.getText());
            figure.setText(text);
            Memento memento = new TextMemento(oldText, figure);
            // Pushing the inverse onto the given list lets the restore itself be reversed, so
            // repeated restores alternate between the two texts.
            undoList.add(memento);
            modifiable.setModified(false, 4);
        }

        public String getDescription(LanguageInfo languageInfo) {
            return null;
        }
    }

    public interface TextEditor extends DisplayedFieldEditor {

        void figureChanged();
        void addUndoMemento(Memento memento);

    }

    @Override
    public void notificationOfDisplayedFieldChange() {
        displayedFieldUIInteraction.update();
    }

    @Override
    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }
}
