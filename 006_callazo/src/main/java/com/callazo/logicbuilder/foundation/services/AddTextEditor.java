package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.TextFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * The editor that adds a text figure to a logic block.
 */
public class AddTextEditor implements DefinitionableEditor {
    private final ServiceDirector serviceDirector;
    private final boolean selectAfterAdding;
    private EditorInteraction editorInteraction;
    private final TextFigureDefinition textFigureDefinition;
    private final UndoList undoList;
    private final LogicBlock destinationLogicBlock;
    private final Modifiable modifiable;
    private final LogicBlock editOrderLogicBlock;
    private final ValueSetIdentifier valueSetIdentifier;
    private final ResourceDirector resourceDirector;
    private final GraphicPropertyService.GraphicInfo graphicInfo;

    public AddTextEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, EditorInteraction editorInteraction,
                         TextFigureDefinition textFigureDefinition, UndoList undoList, LogicBlock destinationLogicBlock, Modifiable modifiable,
                         LogicBlock editOrderLogicBlock, ValueSetIdentifier valueSetIdentifier, ResourceDirector resourceDirector,
                         GraphicPropertyService.GraphicInfo graphicInfo) {
        this.serviceDirector = serviceDirector;
        this.selectAfterAdding = selectAfterAdding;
        this.editorInteraction = editorInteraction;
        this.textFigureDefinition = textFigureDefinition;
        this.undoList = undoList;
        this.destinationLogicBlock = destinationLogicBlock;
        this.modifiable = modifiable;
        this.editOrderLogicBlock = editOrderLogicBlock;
        this.valueSetIdentifier = valueSetIdentifier;
        this.resourceDirector = resourceDirector;
        this.graphicInfo = graphicInfo;
    }

    public void setInteraction(EditorInteraction interaction) {
        this.editorInteraction = interaction;
    }
}
