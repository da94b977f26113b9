package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.ForegroundColorDisplayedField;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * The piece of a figure's property page that shows the foreground color of a figure. The field itself is made and kept by
 * the figure's editor, which every figure definition shares this piece with.
 */
public class ForegroundColorDisplayedFieldPiece extends AbstractDisplayedFieldPiece {

    /**
     * The figure editor this piece is shown for.
     */
    public interface ForegroundColorEditor extends DisplayedFieldEditor {
        ForegroundColorDisplayedField getForegroundColorDisplayedField();
    }

    public ForegroundColorDisplayedFieldPiece(String helpID) {
        setHelpID(helpID);
    }

    /**
     * The editor must be a ForegroundColorEditor; any other fails here with a ClassCastException.
     */
    public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier) {
        return ((ForegroundColorEditor) displayedFieldEditor).getForegroundColorDisplayedField();
    }

    public List<EditorDefinitionPiece> getChildPieces() {
        return Collections.emptyList();
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new ForegroundColorDisplayedFieldPiece(getHelpID());
    }

    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean strictly) {
        return otherPiece instanceof ForegroundColorDisplayedFieldPiece;
    }
}
