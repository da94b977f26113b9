package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

/**
 * A group of fields the microblock builder adds to a definition's page in one go (alarm, object
 * ID, trend), found from the definition's properties.
 */
public interface CommonDisplayedFieldsToAdd {

    /** @return the name the group is picked by. */
    String getName();

    /** @return what the group adds, told to the user before it is picked. */
    String getDescription();

    /**
     * Adds the group's fields at the end of the tab or panel.
     *
     * @return false when nothing was added (the properties were not found or the user cancelled)
     */
    boolean add(EditorDefinitionPiece tabOrPanelPiece, MicroblockDefinitionEditor editor,
                MicroblockDefinitionDisplayedFieldEditor displayedFieldEditor,
                MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction commonFieldsInteraction);
}
