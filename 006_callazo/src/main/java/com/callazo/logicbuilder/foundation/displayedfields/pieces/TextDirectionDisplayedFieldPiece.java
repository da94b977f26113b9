package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.figures.TextDirectionDisplayedField;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * The piece of a figure's property page that shows the direction a text figure reads in. The field itself is made and kept by
 * the figure's editor, which every figure definition shares this piece with.
 */
public class TextDirectionDisplayedFieldPiece extends AbstractDisplayedFieldPiece {

    /**
     * The figure editor this piece is shown for.
     */
    public interface TextEditor extends DisplayedFieldEditor {
        TextDirectionDisplayedField getTextDirectionDisplayedField();
    }

    public TextDirectionDisplayedFieldPiece(String helpID) {
        setHelpID(helpID);
    }

    /**
     * The editor must be a TextEditor; any other fails here with a ClassCastException.
     */
    public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier) {
        return ((TextEditor) displayedFieldEditor).getTextDirectionDisplayedField();
    }

    public List<EditorDefinitionPiece> getChildPieces() {
        return Collections.emptyList();
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new TextDirectionDisplayedFieldPiece(getHelpID());
    }

    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean strictly) {
        return otherPiece instanceof TextDirectionDisplayedFieldPiece;
    }
}
