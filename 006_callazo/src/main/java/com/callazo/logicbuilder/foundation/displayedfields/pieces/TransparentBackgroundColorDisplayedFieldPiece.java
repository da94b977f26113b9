package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.TransparentBackgroundDisplayedField;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * The piece of a figure's property page that shows whether a figure's background is transparent. The field itself is made and kept by
 * the figure's editor, which every figure definition shares this piece with.
 */
public class TransparentBackgroundColorDisplayedFieldPiece extends AbstractDisplayedFieldPiece {

    /**
     * The figure editor this piece is shown for.
     */
    public interface TransparentBackgroundColorEditor extends DisplayedFieldEditor {
        TransparentBackgroundDisplayedField getTransparentBackgroundDisplayedField();
    }

    public TransparentBackgroundColorDisplayedFieldPiece(String helpID) {
        setHelpID(helpID);
    }

    /**
     * The editor must be a TransparentBackgroundColorEditor; any other fails here with a ClassCastException.
     */
    public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier) {
        return ((TransparentBackgroundColorEditor) displayedFieldEditor).getTransparentBackgroundDisplayedField();
    }

    public List<EditorDefinitionPiece> getChildPieces() {
        return Collections.emptyList();
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new TransparentBackgroundColorDisplayedFieldPiece(getHelpID());
    }

    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean strictly) {
        return otherPiece instanceof TransparentBackgroundColorDisplayedFieldPiece;
    }
}
