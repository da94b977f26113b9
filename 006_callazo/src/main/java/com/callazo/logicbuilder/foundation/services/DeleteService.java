/*
 * Removes microblocks, figures, labels and wires from a logic list and records an undo step. The
 * public delete overloads lead to the package-level delete. It notifies DeletionObservers, strips
 * and records edit-order and rnet-menu-order positions and the matching graphic properties, and
 * builds a DeleteMemento. It then removes connections, pushes the memento, and only after that
 * removes the items and frees their resources. DeleteMemento.restore undoes this through the
 * AddService and the ordered-list service, so initialize must supply both before any delete or
 * undo.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeleteService
{
    /**
     * Set by initialize and used only when a DeleteMemento is restored.
     */
    private AddService addService = null;
    private OrderedMicroblockListService editOrderService;
    /**
     * Holds the DeletionObservers that are told before each non-empty deletion.
     */
    private ObservableOverlord observableOverlord = new ObservableOverlord();

    public void initialize(AddService addService, OrderedMicroblockListService editOrderService)
    {
        this.addService = addService;
        this.editOrderService = editOrderService;
    }

    /**
     * Wraps the single microblock in a one-item list so it follows the same path as a multi-item
     * delete.
     */
    public void delete(ControlProgram controlProgram, LogicBlock target, Microblock microblock, EditorInteraction editorInteraction)
    {
        delete(controlProgram, target, new LogicListInstance(microblock), editorInteraction);
    }

    /**
     * The control program serves as undo list source, Modifiable and rnet menu order container,
     * and also supplies the resource director and graphic info.
     */
    public void delete(ControlProgram controlProgram, LogicBlock target, LogicList thingsToDelete, EditorInteraction editorInteraction)
    {
        delete(controlProgram.getUndoLord(), target, thingsToDelete, controlProgram, editorInteraction, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), controlProgram);
    }

    /**
     * Entry point for a block: an empty list does nothing and triggers no repaint; otherwise the
     * block acts as the edit-order container and no meta microblocks are touched.
     */
    public void delete(UndoList undoList, LogicBlock target, LogicList thingsToDelete, Modifiable modifiable, EditorInteraction editorInteraction, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer)
    {

        if (thingsToDelete.isEmpty())
        {
            return;
        }

        // record smallest rectangle of area being repainted for use later
        RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion(thingsToDelete.calculateSmallestRectangle(false));

        // Passing null for both meta arguments makes the inner delete skip meta removal.
        delete(undoList, target.getLogicList(), thingsToDelete, modifiable, target, rnetMenuOrderContainer, resourceDirector, graphicInfo, null, null, null);

        // Deleted items are dropped from the block's selection so it holds nothing that is no
        // longer in the list.
        target.getSelectionLord().removeAll(thingsToDelete);

        editorInteraction.needsRepainting(dirtyRegion);
    }

    /**
     * Order matters: positions and graphic properties are recorded before removal so the memento
     * can put them back, and the memento goes on the undo list before the items leave target.
     */
    void delete(UndoList undoList, LogicList target, LogicList thingsToDelete, Modifiable modifiable, EditOrderContainer editOrderContainer, RnetMenuOrderContainer rnetMenuOrderContainer, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, List<GraphicPropertyService.GraphicProperty> graphicPropertiesToDelete, ControlProgramMetaMicroblocks targetMeta, ControlProgramMetaMicroblocks metaToDelete)
    {
        if (thingsToDelete.isEmpty())
        {
            return;
        }

        // Observers hear of the deletion before any list, order or property changes, so they still
        // see the items in place.
        notifyDeletionIsAboutToOccur();

        // the index of the removed microblocks must be noted before they are actually removed
        List<RemovedMicroblockIndex> editOrderRemovalIndices = editOrderService.removeFromEditOrder(editOrderContainer, thingsToDelete.getMicroblocks());
        // Rnet menu positions are captured the same way as edit-order positions, before the items
        // are removed.
        List<RemovedMicroblockIndex> rnetMenuOrderRemovalIndices = editOrderService.removeFromRnetMenuOrder(rnetMenuOrderContainer, thingsToDelete.getMicroblocks());

        // Graphic properties of deleted microblocks are taken out of graphicInfo and kept for
        // restore.
        List<GraphicPropertyService.GraphicProperty> removedGraphicProperties = removeGraphicProperiesForDeletedMicroblocks(thingsToDelete.getMicroblocks(), graphicInfo);

        DeleteMemento deleteMemento = new DeleteMemento(target, thingsToDelete, editOrderContainer, rnetMenuOrderContainer, editOrderRemovalIndices, rnetMenuOrderRemovalIndices, resourceDirector, graphicInfo, removedGraphicProperties, targetMeta, metaToDelete);

        // Connections on the deleted items are removed before those items leave the target list.
        ConnectionAssistant.removeConnections(thingsToDelete);

        undoList.add(deleteMemento);

        target.removeAll(thingsToDelete);

        // Meta microblocks are removed only when both meta lists are given; the public block path
        // passes null for both.
        if (targetMeta != null && metaToDelete != null)
        {
            targetMeta.removeAll(metaToDelete);
        }

        // Resources are released after removal, including those of figures nested in deleted
        // multiblocks.
        cleanupResources(thingsToDelete, resourceDirector);

        // 2 is used when any microblock, label or wire was removed and 4 otherwise. Deleting one
        // figure alone gives 4; a figure plus a wire gives 2.
        int changeType = 4;

        if (!thingsToDelete.getMicroblocks().isEmpty() || !thingsToDelete.getLabels().isEmpty() || !thingsToDelete.getWires().isEmpty())
        {
            // microblocks, labels or wires have been deleted
            changeType = 2;
        }

        modifiable.setModified(true, changeType);
    }

    /**
     * Walks figures at this level, then recurses into each multiblock's inner list so nested
     * figures also drop their resources.
     */
    private void cleanupResources(LogicList logicList, ResourceDirector resourceDirector)
    {
        for (Figure figure : logicList.getFigures())
        {
            figure.removeResources(resourceDirector);
        }

        for (Microblock microblock : logicList.getMicroblocks())
        {
            if (microblock.isMultiblock())
            {
                cleanupResources(((Multiblock) microblock).getLogicBlock().getLogicList(), resourceDirector);
            }
        }
    }


    /**
     * Undo record of one deletion: the removed items, their former order positions, graphic
     * properties and meta microblocks, and the containers they came from.
     */
    public class DeleteMemento implements Memento
    {
        private LogicList source;
        private LogicList target;
        private EditOrderContainer editOrderContainer;
        private List<RemovedMicroblockIndex> editOrderRemovalIndices;
        private List<GraphicPropertyService.GraphicProperty> removedGraphicProperties;
        private ControlProgramMetaMicroblocks targetMeta;
        private ControlProgramMetaMicroblocks metaToDelete;
        private ResourceDirector resourceDirector;
        private RnetMenuOrderContainer rnetMenuOrderContainer;
        private List<RemovedMicroblockIndex> rnetMenuOrderRemovalIndices;
        private GraphicPropertyService.GraphicInfo graphicInfo;

        public DeleteMemento(LogicList target, LogicList source, EditOrderContainer editOrderContainer, RnetMenuOrderContainer rnetMenuOrderContainer, List<RemovedMicroblockIndex> editOrderRemovalIndices, List<RemovedMicroblockIndex> rnetMenuOrderRemovalIndices, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, List<GraphicPropertyService.GraphicProperty> removedGraphicProperties, ControlProgramMetaMicroblocks targetMeta, ControlProgramMetaMicroblocks metaToDelete)
        {
            this.rnetMenuOrderContainer = rnetMenuOrderContainer;
            this.rnetMenuOrderRemovalIndices = rnetMenuOrderRemovalIndices;
            this.graphicInfo = graphicInfo;

            this.target = target;
            this.editOrderContainer = editOrderContainer;
            this.editOrderRemovalIndices = editOrderRemovalIndices;
            this.removedGraphicProperties = removedGraphicProperties;
            this.targetMeta = targetMeta;
            this.metaToDelete = metaToDelete;

            // The deleted items are collected into the memento's own list, so later changes to the
            // caller's list don't change what restore re-adds.
            this.source = new LogicListInstance();
            this.source.addAll(source);

            this.resourceDirector = resourceDirector;
        }

        /**
         * Re-adds the items with the meta roles swapped (metaToDelete as source, targetMeta as
         * destination). The recorded order positions are applied afterwards, once the microblocks
         * are back in the target.
         */
        public void restore(UndoList undoList, Modifiable modifiable)
        {
            addService.add(undoList, target, source, modifiable, true, editOrderContainer, rnetMenuOrderContainer, false, resourceDirector, graphicInfo, removedGraphicProperties, metaToDelete, targetMeta);

            editOrderService.resetEditOrder(editOrderContainer, editOrderRemovalIndices);
            editOrderService.resetRnetMenuOrder(rnetMenuOrderContainer, target, rnetMenuOrderRemovalIndices);
        }

        /**
         * A single item is described by kind, checking figure, microblock, label and wire in that
         * order, and any other kind gives null. Any other count uses the plural text with the
         * count, e.g. "3" for three items.
         */
        public String getDescription(LanguageInfo languageInfo)
        {
            String description = null;
            if (source.size() == 1)
            {
                if (source.getFigures().size() == 1)
                {
                    String[] arguments = {languageInfo.getText(source.getFigures().get(0).getDefinition().getDisplayNameResourceKey())};
                    description = MessageFormat.format(languageInfo.getText("Deleted_Figure"), (Object[]) arguments);
                }
                else if (source.getMicroblocks().size() == 1)
                {
                    String[] arguments = {languageInfo.getText(source.getMicroblocks().get(0).getDisplayNameKey())};
                    description = MessageFormat.format(languageInfo.getText("Deleted_Microblock"), (Object[]) arguments);
                }
                else if (source.getLabels().size() == 1)
                {
                    description = languageInfo.getText("Deleted_Label");
                }
                else if (source.getWires().size() == 1)
                {
                    description = languageInfo.getText("Deleted_Wire");
                }
            }
            else
            {
                description = languageInfo.getText("delete-msg-plural");
                String[] coords = {"" + source.size()};
                description = MessageFormat.format(description, (Object[]) coords);
            }
            return description;
        }
    }

    /**
     * Lets other code react just before items are removed, while they are still in their lists.
     */
    public interface DeletionObserver
    {
        void deletionAboutToOccur();
    }

    public void addDeletionObserver(DeletionObserver observer, boolean inEventQueue)
    {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeDeletionObserver(DeletionObserver observer)
    {
        observableOverlord.removeObserver(observer);
    }

    private void notifyDeletionIsAboutToOccur()
    {
        observableOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((DeletionObserver) observer).deletionAboutToOccur();
            }
        });
    }

    /**
     * Removes, through the iterator so the loop can delete while iterating, every property whose
     * microblock is being deleted from the list getGraphicProperties returns. It returns them in
     * the order found.
     */
    private List<GraphicPropertyService.GraphicProperty> removeGraphicProperiesForDeletedMicroblocks(List<Microblock> microblocks, GraphicPropertyService.GraphicInfo graphicInfo)
    {
        List<GraphicPropertyService.GraphicProperty> removedProperties = new ArrayList<GraphicPropertyService.GraphicProperty>();
        Iterator<GraphicPropertyService.GraphicProperty> iterator = graphicInfo.getGraphicProperties().iterator();
        while(iterator.hasNext())
        {
            GraphicPropertyService.GraphicProperty graphicProperty = iterator.next();
            if(microblocks.contains(graphicProperty.getMicroblock()))
            {
                iterator.remove();
                removedProperties.add(graphicProperty);
            }
        }

        return removedProperties;
    }

}
