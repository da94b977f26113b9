package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.CouldNotReadPropertyError;

import java.util.List;

/**
 * What the user interface does to let the user correct an error found while reading a program.
 */
public interface ErrorCorrectionInteraction {

    /**
     * Lets the user edit with the given editor (for example, place a microblock that could not be
     * read at its location).
     */
    void startEditing(DefinitionableEditor editor);

    /**
     * Lets the user set by hand the properties of the microblock (in the given logic block) that
     * could not be read.
     */
    void editMicroblockProperty(Microblock microblock, LogicBlock logicBlock, List<CouldNotReadPropertyError.ErrorInformation> errorInformation);
}
