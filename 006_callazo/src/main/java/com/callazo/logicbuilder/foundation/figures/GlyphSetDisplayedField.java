/*
 * Edits a figure's font by name through a GlyphSettable. setValue validates the name and ignores
 * an unchanged one. Otherwise it gets the matching glyph set from GlyphLordPlus, records an undo
 * memento and applies the new set. It then refreshes the size and style fields, if given, and
 * tells the editor. The GlyphEditor is both the editor handed to the UI and the place where undo
 * steps and change notices go. A memento's restore swaps the old set back in and adds the opposite
 * memento to the list, so undo and redo alternate.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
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
 * Field that edits the font of a figure by name. The new glyph set keeps the style and size; the
 * size and style fields are then brought up to date (the size may move to the nearest one the
 * font has).
 */
public class GlyphSetDisplayedField extends AbstractFigureDisplayedField {

    /**
     * Also the object returned by getDisplayedFieldEditor, so the UI's editor receives the undo
     * steps and change notices.
     */
    public interface GlyphEditor extends DisplayedFieldEditor {
        void addUndoMemento(Memento memento);
        void glyphChanged();
    }

    /**
     * Holds the glyph set being edited; the size and style fields read from the same object.
     */
    private final GlyphStyleDisplayedField.GlyphSettable glyphSettable;
    /**
     * The size and style fields may be null; they are refreshed after a font change only when
     * given.
     */
    private final GlyphSizeDisplayedField glyphSizeDisplayedField;
    private final GlyphStyleDisplayedField glyphStyleDisplayedField;
    private final GlyphEditor glyphEditor;
    private final LanguageFontRelations languageFontRelations;
    private final DisplayedFieldPiece displayedFieldPiece;
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;

    public GlyphSetDisplayedField(GlyphStyleDisplayedField.GlyphSettable glyphSettable, GlyphSizeDisplayedField glyphSizeDisplayedField,
                                  GlyphStyleDisplayedField glyphStyleDisplayedField, GlyphEditor glyphEditor,
                                  LanguageFontRelations languageFontRelations, DisplayedFieldPiece displayedFieldPiece) {
        this.glyphSettable = glyphSettable;
        this.glyphSizeDisplayedField = glyphSizeDisplayedField;
        this.glyphStyleDisplayedField = glyphStyleDisplayedField;
        this.glyphEditor = glyphEditor;
        this.languageFontRelations = languageFontRelations;
        this.displayedFieldPiece = displayedFieldPiece;
    }

    public EditorType getEditorType() {
        return EditorType.FONT;
    }

    public Object getEditorHint() {
        return null;
    }

    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return glyphEditor;
    }

    public String getValue() {
        return glyphSettable.getGlyphSet().getName();
    }

    /**
     * An unchanged font name gives no undo step. The memento keeps the whole glyph set, so undo
     * brings back name, style and size together.
     */
    public DisplayedFieldError setValue(String value) {
        DisplayedFieldError error = validate(value, getEditorType());
        if (error != null) return error;
        GlyphSet oldGlyphSet = glyphSettable.getGlyphSet();
        // The comparison is case-sensitive, so "arial" replacing "Arial" counts as a change.
        if (oldGlyphSet.getName().equals(value)) return null;
        // Looks up the new font with the old style and size; the size may come back as the nearest
        // one the font has.
        GlyphSet glyphSet = GlyphLordPlus.getInstance().getGlyphSet(value, oldGlyphSet.getStyle(), oldGlyphSet.getSize());
        // The memento is made before the change, so it holds the set being replaced.
        glyphEditor.addUndoMemento(new GlyphSetMemento(oldGlyphSet));
        glyphSettable.setGlyphSet(glyphSet);
        // The fields are refreshed after the new set is applied, so they show its possibly changed
        // size and style.
        if (glyphSizeDisplayedField != null) glyphSizeDisplayedField.updateValues();
        if (glyphStyleDisplayedField != null) glyphStyleDisplayedField.updateValues();
        // The editor is told last, when the figure and its fields already agree.
        glyphEditor.glyphChanged();
        return null;
    }

    public boolean hasChoices() {
        return false;
    }

    public Choices getChoices() {
        return null;
    }

    public char validate(char character) {
        // Every character is allowed while typing; only the whole value is checked.
        return character;
    }

    /** A font needs a name. */
    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        // A name of only spaces, such as "  ", is refused like an empty or null one.
        if (potentialValue == null || potentialValue.trim().isEmpty()) return new IllegalFontError();
        return null;
    }

    public DisplayedFieldError validate() {
        // Checks the font name currently held by the glyph settable.
        return validate(getValue(), getEditorType());
    }

    public DisplayedFieldError validateFieldStandAlone() {
        return validate();
    }

    public LanguageInfo getControlProgramLanguageInfo() {
        // The field needs no program language.
        return null;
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

    private class IllegalFontError implements DisplayedFieldError {
        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("Illegal-font-argument");
        }
    }

    private class GlyphSetMemento implements Memento {
        private final GlyphSet oldGlyphSet;

        GlyphSetMemento(GlyphSet oldGlyphSet) {
            this.oldGlyphSet = oldGlyphSet;
        }

        /**
         * Reads the current set before restoring, so the redo memento holds what this undo
         * replaces.
         */
        public void restore(UndoList undoList, Modifiable modifiable) {
            GlyphSet currentGlyphSet = glyphSettable.getGlyphSet();
            glyphSettable.setGlyphSet(oldGlyphSet);
            undoList.add(new GlyphSetMemento(currentGlyphSet));
            modifiable.setModified(false, 4);
        }

        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("Changed-font");
        }
    }
}
