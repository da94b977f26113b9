package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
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
import java.util.Iterator;
import java.util.List;

/**
 * Field that edits a figure's font size as text. The choices are either the regular size list or
 * the sizes GlyphLordPlus gives for the current glyph set's name.
 */
public class GlyphSizeDisplayedField extends AbstractFigureDisplayedField {
    public interface GlyphSizable {
        int getSize();
        void setSize(int size);
        GlyphSet getGlyphSet();
    }

    public interface GlyphEditor extends DisplayedFieldEditor {
        void addUndoMemento(Memento memento);
        void glyphChanged();
    }

    private GlyphSizable glyphSizable;
    private GlyphEditor glyphEditor;
    private DisplayedFieldPiece displayedFieldPiece;
    private Choices sizeChoices;
    private List<Choice> choiceList;
    private DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction;
    /**
     * The size last applied or confirmed. updateValues uses it to look up the nearest available
     * size after the glyph set changes.
     */
    private int lastSize;
    /**
     * Shared by every instance and built only once, by the first constructor call. A size appended
     * below therefore stays in the list for all later fields.
     */
    private static List<ChoiceInstance> regularFontSizeChoices;

    /**
     * Kept as strings because the choices and validation compare text, not numbers.
     */
    private static final String FONT_SIZES[] = new String[]{
            "8",
            "9",
            "10",
            "11",
            "12",
            "14",
            "16",
            "18",
            "20",
            "22",
            "24",
            "26",
            "28",
            "36",
            "48",
            "72",};

    public GlyphSizeDisplayedField(GlyphSizable glyphSizable, GlyphEditor glyphEditor, DisplayedFieldPiece displayedFieldPiece) {
        this.glyphSizable = glyphSizable;
        this.glyphEditor = glyphEditor;
        this.displayedFieldPiece = displayedFieldPiece;
        lastSize = glyphSizable.getSize();
        choiceList = new ArrayList<Choice>();
        sizeChoices = new Choices("Font Sizes", choiceList);
        if (regularFontSizeChoices == null) {
            regularFontSizeChoices = new ArrayList<ChoiceInstance>();
            for (String fontSize : FONT_SIZES) {
                regularFontSizeChoices.add(new ChoiceInstance(null, null, fontSize));
            }
        }

        // If the current size is not among the regular sizes, add it to the regular choices.
        boolean sizeFound = false;
        // Compares decimal text, so a size of 12 matches "12". The loop keeps running, but equals
        // is skipped once a match is found.
        for (ChoiceInstance fontSize : regularFontSizeChoices) {
            sizeFound = sizeFound || fontSize.getValue().equals(Integer.toString(lastSize));
        }
        if (!sizeFound) regularFontSizeChoices.add(new ChoiceInstance(null, null, Integer.toString(lastSize)));

        populateChoices();
    }

    /**
     * A null result means the glyph set's name has no restriction, and the regular list is used.
     * Otherwise only the returned sizes are offered, and an empty list leaves no valid size.
     */
    private void populateChoices() {
        choiceList.clear();
        List<Integer> sizes = GlyphLordPlus.getInstance().getRestrictedSizes(glyphSizable.getGlyphSet().getName());

        if (sizes == null) {
            choiceList.addAll(regularFontSizeChoices);
        } else {
            for (Integer size: sizes) {
                ChoiceInstance choice = new ChoiceInstance(null, null, size.toString());
                choiceList.add(choice);
            }
        }
    }

    public EditorType getEditorType() {
        return EditorType.FONT_SIZE;
    }

    public Object getEditorHint() {
        return null;
    }

    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return glyphEditor;
    }

    public String getValue() {
        return Integer.toString(glyphSizable.getSize());
    }

    /**
     * Returns null on success or when the size is unchanged, otherwise an error naming the
     * rejected text. Input that is not an integer fails before any check against the choices.
     */
    public DisplayedFieldError setValue(String value) {
        int newSize;

        try {
            newSize = Integer.parseInt(value);
        }
        catch (java.lang.NumberFormatException nfe) {
            return new IllegalGlyphSizeArgument(value);
        }

        // The unchanged size is accepted before validation, so the current size passes even when
        // it is not among the choices.
        if (glyphSizable.getSize() == newSize) return null;

        DisplayedFieldError displayedFieldError = validate(value, EditorType.FONT_SIZE);
        if (displayedFieldError==null) {
            int oldSize = glyphSizable.getSize();
            glyphSizable.setSize(newSize);
            // The memento is built after setSize but holds the size from before it, so restoring
            // it reverts to oldSize.
            Memento memento = new GlyphSizeMemento(oldSize, glyphSizable);
            glyphEditor.addUndoMemento(memento);
            glyphEditor.glyphChanged();
            lastSize = newSize;
        }

        return displayedFieldError;
    }

    public boolean hasChoices() {
        return true;
    }

    public Choices getChoices() {
        return sizeChoices;
    }

    /**
     * Only digits pass through; any other character comes back as 0.
     */
    public char validate(char character) {
        if (Character.isDigit(character)) return character;
        else return 0;
    }

    /**
     * The value is trimmed and must equal a choice's text exactly, so "012" does not match "12".
     */
    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        potentialValue = potentialValue.trim();
        Iterator<Choice> iterator = sizeChoices.iterator();
        boolean foundAMatch = false;
        while (iterator.hasNext() && !foundAMatch) {
            Choice choice = iterator.next();
            foundAMatch = choice.getValue().equals(potentialValue);
        }
        if (foundAMatch) return null;
        else return new IllegalGlyphSizeArgument(potentialValue);
    }

    private class IllegalGlyphSizeArgument implements DisplayedFieldError {

        private String size;

        public IllegalGlyphSizeArgument(String size) {
            this.size = size;
        }

        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("0-is-not-a-valid-font-size", new Object[]{size});
        }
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
     * Rebuilds the choices for the current glyph set and asks for the set closest to lastSize.
     * Only that set's size is read. If it differs, the editor is told and lastSize follows, but
     * the sizable itself is not changed here.
     */
    void updateValues() {
        populateChoices();
        GlyphSet glyphSetOnlyForClosestSize = GlyphLordPlus.getInstance().getGlyphSet(glyphSizable.getGlyphSet().getName(),
                glyphSizable.getGlyphSet().getStyle(), lastSize);
        int newSize = glyphSetOnlyForClosestSize.getSize();
        if (newSize != lastSize) {
            glyphEditor.glyphChanged();
            lastSize = newSize;
        }
        if (displayedFieldUIInteraction!=null) displayedFieldUIInteraction.update();
    }

    /**
     * Requires setDisplayedFieldUIInteraction to have been called first, unlike updateValues,
     * which checks for null.
     */
    public void notificationOfDisplayedFieldChange() {
        lastSize = glyphSizable.getSize();
        displayedFieldUIInteraction.update();
    }

    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }

    public class GlyphSizeMemento implements Memento {
        private int glyphSize;
        private GlyphSizable glyphSizable;
        public GlyphSizeMemento(int glyphSize, GlyphSizable glyphSizable) {
            this.glyphSize = glyphSize;
            this.glyphSizable = glyphSizable;
        }
        /**
         * Swaps the stored size with the current one and pushes the inverse memento, so each
         * restore can itself be restored.
         */
        public void restore(UndoList undoList, Modifiable modifiable) {
            int oldSize = glyphSizable.getSize();
            glyphSizable.setSize(glyphSize);
            Memento memento = new GlyphSizeMemento(oldSize, glyphSizable);
            undoList.add(memento);
            modifiable.setModified(false, 4);
        }
        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("changed-font-size");
        }
    }
}
