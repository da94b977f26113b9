package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * What a kind of logic item (a microblock, a label, a figure) is made from.
 */
public interface Definition {

    /**
     * @return the name the definition is known by in libraries and files, for example "m$pid2ra".
     */
    String getDefinitionName();

    /**
     * @return the resource key of the name shown to the user.
     */
    String getDisplayNameResourceKey();

    /**
     * @return the resource key of the definition's menu and palette image.
     */
    String getMenuImageResourceKey();

    /**
     * @return the start of the reference names made for new items of this definition.
     */
    String getReferenceNamePrefix();

    /**
     * @return the editor that adds a new item of this definition to the logic block.
     */
    DefinitionableEditor createAddEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, UndoList undoList, LogicBlock target,
                                         EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier,
                                         ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo,
                                         Foundation.ApplicationContext applicationContext, RnetMenuOrderContainer rnetMenuOrderContainer,
                                         ControlProgram controlProgram);

    /**
     * @return the editor that reshapes an item of this definition on the page, or null when its
     *         items are not reshaped there.
     */
    DefinitionableEditor createEditor(LogicList destinationLogicList, Definitionable editedThing, UndoList undoList,
                                      EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier);

    /**
     * @return the editor of an item's property page.
     */
    DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, LogicList destinationLogicList,
                                                    Definitionable editedThing, UndoList undoList, ServiceDirector serviceDirector,
                                                    ValueSetIdentifier valueSetIdentifier);

    /**
     * @return the pieces the property page of its items is built from.
     */
    List<EditorDefinitionPiece> getEditorDefinitionPieces();

    /**
     * @return the ID of the help page of its items, or null.
     */
    String getHelpID();
}
