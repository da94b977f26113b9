/*
 * Builds one microblock from its definition, places it and hands it to the add service, which puts
 * it in the logic block's list as one undoable change. The editor then applies a reference name if
 * one was set, can make the new microblock the only selected item, and tells the current
 * interaction which region to repaint. Every collaborator is fixed at construction except the
 * interaction, which setInteraction may replace, and the reference name, which stays set between
 * adds.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;

/**
 * The editor that adds a microblock of one definition to a logic block, as one undoable change.
 */
public class AddMicroblockEditor implements DefinitionableEditor {
    private final ServiceDirector serviceDirector;
    private final boolean selectAfterAdding;
    private final MicroblockDefinition microblockDefinition;
    private final UndoList undoList;
    private final LogicBlock destinationLogicBlock;
    private EditorInteraction editorInteraction;
    private final Modifiable modifiable;
    private final ValueSetIdentifier valueSetIdentifier;
    private final ResourceDirector resourceDirector;
    private final GraphicPropertyService.GraphicInfo graphicInfo;
    private final RnetMenuOrderContainer rnetMenuOrderContainer;
    private final ControlProgram controlProgram;
    /**
     * Null until setReferenceName is called; it is not cleared after an add, so every microblock
     * this editor adds later gets the same name until it is set again.
     */
    private String referenceName;

    public AddMicroblockEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, MicroblockDefinition microblockDefinition, UndoList undoList,
                               LogicBlock destinationLogicBlock, EditorInteraction editorInteraction, Modifiable modifiable,
                               ValueSetIdentifier valueSetIdentifier, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo,
                               RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram) {
        this.serviceDirector = serviceDirector;
        this.selectAfterAdding = selectAfterAdding;
        this.microblockDefinition = microblockDefinition;
        this.undoList = undoList;
        this.destinationLogicBlock = destinationLogicBlock;
        this.editorInteraction = editorInteraction;
        this.modifiable = modifiable;
        this.valueSetIdentifier = valueSetIdentifier;
        this.resourceDirector = resourceDirector;
        this.graphicInfo = graphicInfo;
        this.rnetMenuOrderContainer = rnetMenuOrderContainer;
        this.controlProgram = controlProgram;
    }

    /** The name the added microblock gets instead of the one made for it; null keeps that one. */
    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    /**
     * Makes a microblock of the definition, puts its top left corner at the location and adds it
     * to the logic block; when asked, it becomes the only thing selected.
     * @return the microblock added
     */
    public Microblock addMicroblockAtLocation(Point location) {
        // Each call makes a new microblock, so calling twice adds two. The cast on the next line
        // means the definition must produce a MicroblockInstance, or a ClassCastException is
        // thrown before anything is added. The location is copied so later changes to the caller's
        // point don't move the microblock, and no grid snapping is done here, unlike in the text
        // and image editors.
        Microblock microblock = microblockDefinition.createMicroblock(valueSetIdentifier);
        ((MicroblockInstance) microblock).setLocation(new Point(location));
        serviceDirector.getService(AddService.class).addMicroblock(undoList, destinationLogicBlock.getLogicList(), microblock, modifiable,
                destinationLogicBlock, rnetMenuOrderContainer, resourceDirector, graphicInfo, controlProgram);
        // Applied only after the add service has run, and with no check that the name is unique in
        // the block, unlike AppendService, which calls generateUniqueReferenceName.
        if (referenceName != null)
            microblock.setReferenceName(referenceName);
        // Clearing first makes the new microblock the only selected item; the selection is touched
        // only once the microblock is in the block's list.
        if (selectAfterAdding) {
            destinationLogicBlock.getSelectionLord().clear();
            destinationLogicBlock.getSelectionLord().addMicroblock(microblock);
        }
        // The dirty region is the microblock's bounds after it was placed, so only that rectangle
        // is repainted; the interaction told is whichever setInteraction last gave.
        editorInteraction.editingStopped(new RectangularDirtyRegion(microblock.getBounds()));
        return microblock;
    }

    public void setInteraction(EditorInteraction interaction) {
        this.editorInteraction = interaction;
    }
}
