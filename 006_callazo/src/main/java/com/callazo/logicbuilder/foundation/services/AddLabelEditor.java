package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * The editor that adds an input or output label to a logic block.
 */
public class AddLabelEditor implements DefinitionableEditor {
    private final ServiceDirector serviceDirector;
    private final boolean selectAfterAdding;
    private final LabelDefinition labelDefinition;
    private final UndoList undoList;
    private final LogicBlock destinationLogicBlock;
    private EditorInteraction editorInteraction;
    private final boolean isInputLabel;
    private final Modifiable modifiable;
    private final ValueSetIdentifier valueSetIdentifier;
    private final ResourceDirector resourceDirector;
    private final GraphicPropertyService.GraphicInfo graphicInfo;

    public AddLabelEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, LabelDefinition labelDefinition, UndoList undoList,
                          LogicBlock destinationLogicBlock, EditorInteraction editorInteraction, boolean isInputLabel, Modifiable modifiable,
                          ValueSetIdentifier valueSetIdentifier, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo) {
        this.serviceDirector = serviceDirector;
        this.selectAfterAdding = selectAfterAdding;
        this.labelDefinition = labelDefinition;
        this.undoList = undoList;
        this.destinationLogicBlock = destinationLogicBlock;
        this.editorInteraction = editorInteraction;
        this.isInputLabel = isInputLabel;
        this.modifiable = modifiable;
        this.valueSetIdentifier = valueSetIdentifier;
        this.resourceDirector = resourceDirector;
        this.graphicInfo = graphicInfo;
    }

    public void setInteraction(EditorInteraction interaction) {
        this.editorInteraction = interaction;
    }
}
