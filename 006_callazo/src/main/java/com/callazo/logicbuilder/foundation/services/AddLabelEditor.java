package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;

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
    private boolean isInputLabel;
    /** The label being added, made when first named or turned. */
    private Label label;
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

    private Label getLabel() {
        if (label == null)
            label = new Label(labelDefinition, isInputLabel, valueSetIdentifier.getLanguageInfo());
        return label;
    }

    /** Makes the label an input (true) or an output label. */
    public void setInput(boolean isInput) {
        isInputLabel = isInput;
        getLabel().setInput(isInput);
    }

    /** @return why the name is refused (the label keeps its old one), or null when it is taken */
    public DisplayedFieldError setDisplayName(String displayName) {
        return getLabel().setDisplayName(displayName);
    }

    /**
     * Adds the label at the location (on the grid line nearest it when asked) as one undoable
     * change; when asked, it becomes the only thing selected.
     * @return the label added
     */
    public Label setFinalLocation(Point location, boolean snapToGrid) {
        Label added = getLabel();
        Point point = new Point(location);
        if (snapToGrid)
            Utility.snapPointToGrid(point);
        added.setLocation(point);
        serviceDirector.getService(AddService.class).addLabel(undoList, destinationLogicBlock.getLogicList(), added, modifiable, destinationLogicBlock,
                resourceDirector, graphicInfo);
        if (selectAfterAdding) {
            destinationLogicBlock.getSelectionLord().clear();
            destinationLogicBlock.getSelectionLord().addLabel(added);
        }
        label = null;
        editorInteraction.editingStopped(new RectangularDirtyRegion(added.getBounds()));
        return added;
    }
}
