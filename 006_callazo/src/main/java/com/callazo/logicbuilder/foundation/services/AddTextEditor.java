/*
 * Creates one text figure from its definition at a point, optionally snapped to the grid, and adds
 * it to the logic block's list through the add service as one undoable change. It can then make
 * the figure the only selected item, and it reports the figure's bounds to the current interaction
 * as the area to repaint; setInteraction can replace that interaction at any time.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.figures.TextFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;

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

    /**
     * Adds a text figure with its top left corner at the origin (on the grid line nearest it
     * when asked) as one undoable change; when asked, it becomes the only thing selected.
     * @return the figure added
     */
    public TextFigure createText(Point origin, boolean snapToGrid) {
        // The origin is copied because snapPointToGrid moves the point it is given in place;
        // without the copy the caller's point would be snapped too.
        Point location = new Point(origin);
        if (snapToGrid)
            Utility.snapPointToGrid(location);
        // Every call makes and adds a new figure; there is no failure path here, unlike in the
        // image editor, which needs image data first.
        TextFigure figure = new TextFigure(textFigureDefinition, location);
        // The figure is added to the list before the selection is touched, so the selection only
        // ever gets a figure that is already in the block.
        serviceDirector.getService(AddService.class).addFigure(undoList, destinationLogicBlock.getLogicList(), figure, modifiable,
                destinationLogicBlock, resourceDirector, graphicInfo);
        if (selectAfterAdding) {
            // Clearing first leaves the new figure as the only thing selected.
            destinationLogicBlock.getSelectionLord().clear();
            destinationLogicBlock.getSelectionLord().addFigure(figure);
        }
        // The region is the figure's bounds at its final, possibly snapped, location.
        editorInteraction.editingStopped(new RectangularDirtyRegion(figure.getBounds()));
        return figure;
    }
}
