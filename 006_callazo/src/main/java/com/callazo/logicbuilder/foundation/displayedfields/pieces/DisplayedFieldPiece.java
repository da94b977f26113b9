package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * A piece of a property page that shows one displayed field.
 */
public interface DisplayedFieldPiece extends EditorDefinitionPiece {

    /**
     * @return the displayed field this piece shows for the editor, in the value set.
     */
    DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier);

    /**
     * @return the id of the help topic of the field, or null when it has none.
     */
    String getHelpID();
}
