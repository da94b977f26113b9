package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.GlyphStyleDisplayedField;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * The piece of a figure's property page that shows the font style of a figure. The field itself is made and kept by
 * the figure's editor, which every figure definition shares this piece with.
 */
public class GlyphStyleDisplayedFieldPiece extends AbstractDisplayedFieldPiece {

    /**
     * The figure editor this piece is shown for.
     */
    public interface GlyphStyleEditor extends DisplayedFieldEditor {
        GlyphStyleDisplayedField getGlyphStyleDisplayedField();
    }

    public GlyphStyleDisplayedFieldPiece(String helpID) {
        setHelpID(helpID);
    }

    /**
     * The editor must be a GlyphStyleEditor; any other fails here with a ClassCastException.
     */
    public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier) {
        return ((GlyphStyleEditor) displayedFieldEditor).getGlyphStyleDisplayedField();
    }

    public List<EditorDefinitionPiece> getChildPieces() {
        return Collections.emptyList();
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new GlyphStyleDisplayedFieldPiece(getHelpID());
    }

    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean strictly) {
        return otherPiece instanceof GlyphStyleDisplayedFieldPiece;
    }
}
