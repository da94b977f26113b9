package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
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
 * Field that edits a figure's font style as the integer style code of its glyph set.
 */
public class GlyphStyleDisplayedField extends AbstractFigureDisplayedField {
    public interface GlyphSettable {
        void setGlyphSet(GlyphSet glyphSet);
        GlyphSet getGlyphSet();
    }

    public interface GlyphEditor extends DisplayedFieldEditor {
        void addUndoMemento(Memento memento);
        void glyphChanged();
    }

    private GlyphSettable glyphSettable;
    private GlyphEditor glyphEditor;
    private DisplayedFieldPiece displayedFieldPiece;
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;

    public GlyphStyleDisplayedField(GlyphSettable glyphSettable, GlyphEditor glyphEditor, DisplayedFieldPiece displayedFieldPiece) {
        this.glyphSettable = glyphSettable;
        this.glyphEditor = glyphEditor;
        this.displayedFieldPiece = displayedFieldPiece;
    }

    public EditorType getEditorType() {
        return EditorType.FONT_STYLE;
    }

    public Object getEditorHint() {
        return null;
    }

    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return glyphEditor;
    }

    public String getValue() {
        return Integer.toString(glyphSettable.getGlyphSet().getStyle());
    }

    /**
     * Any integer is accepted, and the new set is requested from GlyphLordPlus with the old name
     * and size. A parse failure yields IllegalStyleError. An unchanged style returns null without
     * an undo step.
     */
    public DisplayedFieldError setValue(String value) {
        int newStyle;
        try {
            newStyle = Integer.parseInt(value);
        }
        catch (java.lang.NumberFormatException nfe) {
            nfe.printStackTrace();  // TODO: log this
            return new IllegalStyleError();
        }
        if (glyphSettable.getGlyphSet().getStyle() == newStyle) return null;

        GlyphLordPlus glyphLord = GlyphLordPlus.getInstance();
        GlyphSet oldGlyphSet = glyphSettable.getGlyphSet();
        GlyphSet glyphSet = glyphLord.getGlyphSet(oldGlyphSet.getName(), newStyle, oldGlyphSet.getSize());
        // The memento keeps the whole previous glyph set, so undo restores name, style and size
        // together, not just the style.
        Memento memento = new GlyphStyleMemento(oldGlyphSet, glyphSettable);
        glyphEditor.addUndoMemento(memento);
        glyphSettable.setGlyphSet(glyphSet);
        glyphEditor.glyphChanged();
        return null;
    }

    private class IllegalStyleError implements DisplayedFieldError {
        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("Illegal-style-argument");
        }
    }

    public boolean hasChoices() {
        return false;
    }

    public Choices getChoices() {
        return null;
    }

    /**
     * Every character yields 0 here, the same value the size field returns for non-digits.
     */
    public char validate(char character) {
        return 0;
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

    public LanguageInfo getControlProgramLanguageInfo() {
        return null;
    }

    public void setDisplayedFieldUIInteraction(DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    /**
     * Always signals a glyph change, without comparing against a previous value.
     */
    void updateValues() {
        glyphEditor.glyphChanged();
        if (displayedFieldUIInteraction!=null) displayedFieldUIInteraction.update();
    }

    /**
     * Requires setDisplayedFieldUIInteraction to have been called first. updateValues checks for
     * null, but this method does not.
     */
    public void notificationOfDisplayedFieldChange() {
        displayedFieldUIInteraction.update();
    }

    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }

    public class GlyphStyleMemento implements Memento {
        private GlyphSet glyphSet;
        private GlyphSettable glyphSettable;
        public GlyphStyleMemento(GlyphSet glyphSet, GlyphSettable glyphSettable) {
            this.glyphSet = glyphSet;
            this.glyphSettable = glyphSettable;
        }
        /**
         * Reads the current set before overwriting it, so the pushed memento reverses this
         * restore.
         */
        public void restore(UndoList undoList, Modifiable modifiable) {
            GlyphSet oldGlyphSet = glyphSettable.getGlyphSet();
            glyphSettable.setGlyphSet(glyphSet);
            Memento memento = new GlyphStyleMemento(oldGlyphSet, glyphSettable);
            undoList.add(memento);
            modifiable.setModified(false, 4);
        }
        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("changed-font-style");
        }
    }

}
