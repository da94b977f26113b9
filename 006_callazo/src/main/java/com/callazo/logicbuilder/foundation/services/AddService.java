/*
 * Adds microblocks, wires, labels, figures or whole logic lists to a target logic list, then
 * records the addition so it can be undone. Each single-item entry point names the item, wraps it
 * in a fresh LogicListInstance and hands it to addInternal. addInternal runs the shared steps in a
 * fixed order: merge into the target, report size changes, renumber microblock IDs, connect,
 * extend the edit and rnet menu orders, register figure resources, copy meta microblocks, push an
 * AddMemento and mark the program modified. The service keeps the last microblock ID it handed out
 * and exposes it to IDCounter through getLastIDUsed. initialize must run before any add, because
 * addInternal and AddMemento use the collaborators it stores.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.IDCounter;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class AddService implements IDCounter.Identifiable {

    /**
     * Last ID written by updateMicroblockIds, or the highest ID passed to noteIDUsed; it starts at
     * 0.
     */
    private long lastUniqueIDUsed;
    private DeleteService deleteService;
    private OrderedMicroblockListService editOrderService;
    private SizeService sizeService;

    /**
     * Until this runs the three collaborators are null, and addInternal dereferences
     * editOrderService on every non-empty add.
     */
    public void initialize(DeleteService deleteService, OrderedMicroblockListService editOrderService, SizeService sizeService) {
        this.deleteService = deleteService;
        this.editOrderService = editOrderService;
        this.sizeService = sizeService;
    }

    /**
     * Only this entry point passes a real rnet menu container, since it is the only one whose
     * source holds a microblock.
     */
    void addMicroblock(UndoList undoList, LogicList targetLogicList,
                       Microblock microblockToAdd,
                       Modifiable modifiable,
                       EditOrderContainer editOrderContainer,
                       RnetMenuOrderContainer rnetMenuOrderContainer,
                       ResourceDirector resourceDirector,
                       GraphicPropertyService.GraphicInfo graphicInfo,
                       ControlProgram controlProgram) {

        String defaultReferenceName = microblockToAdd.getMicroblockDefinition().getDefaultReferenceName();
        // Without a definition default, the name is made unique against every microblock in the
        // control program's flat list, not just the target list. A definition default is used as
        // is, even if another microblock already has it.
        if (defaultReferenceName == null) { // null? then generate a unique reference name
            generateUniqueReferenceName(microblockToAdd, controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList());
        }
        else { // set the reference name according to the definition
            microblockToAdd.setReferenceName(defaultReferenceName);
        }

        // Wrapping the one microblock in its own list lets it take the same path as a multi-item
        // paste.
        LogicList source = new LogicListInstance();
        source.addMicroblock(microblockToAdd);

        addInternal(undoList, targetLogicList, source, modifiable, true,
                editOrderContainer,
                rnetMenuOrderContainer,
                true,
                resourceDirector,
                graphicInfo,
                null, null, null);
    }

    /**
     * Wire names are only checked against the target list's other wires. Null is passed for the
     * rnet menu container because the source holds no microblocks, so addToRnetMenuOrder never
     * touches it.
     */
    public void addWire(UndoList undoList, LogicList targetLogicList,
                        Wire wireToAdd,
                        Modifiable modifiable,
                        EditOrderContainer editOrderContainer,
                        ResourceDirector resourceDirector,
                        GraphicPropertyService.GraphicInfo graphicInfo) {

        // Wires may need unique reference names too.
        List peerNameables = targetLogicList.getWires();
        generateUniqueReferenceName(wireToAdd, peerNameables);

        LogicList source = new LogicListInstance();
        source.addWire(wireToAdd);
        addInternal(undoList, targetLogicList, source, modifiable, true,
                editOrderContainer,
                null,
                true,
                resourceDirector,
                graphicInfo,
                null,
                null,
                null);
    }

    public void addLabel(UndoList undoList, LogicList targetLogicList,
                         Label label,
                         Modifiable modifiable,
                         EditOrderContainer editOrderContainer,
                         ResourceDirector resourceDirector,
                         GraphicPropertyService.GraphicInfo graphicInfo) {

        // A label may need a unique reference name too.
        List peerNameables = targetLogicList.getLabels();
        generateUniqueReferenceName(label, peerNameables);

        LogicList source = new LogicListInstance();
        source.addLabel(label);
        addInternal(undoList, targetLogicList, source, modifiable, true,
                editOrderContainer,
                null,
                true,
                resourceDirector,
                graphicInfo,
                null,
                null,
                null);
    }

    /**
     * Figures follow the same path as wires and labels, except that requiresValidation is false.
     */
    public void addFigure(UndoList undoList, LogicList targetLogicList,
                          Figure figureToAdd,
                          Modifiable modifiable,
                          EditOrderContainer editOrderContainer,
                          ResourceDirector resourceDirector,
                          GraphicPropertyService.GraphicInfo graphicInfo) {

        // A figure may need a unique reference name too.
        List peerNameables = targetLogicList.getFigures();
        generateUniqueReferenceName(figureToAdd, peerNameables);

        LogicList source = new LogicListInstance();
        source.addFigure(figureToAdd);
        addInternal(undoList, targetLogicList, source, modifiable, false,
                editOrderContainer,
                null,
                true,
                resourceDirector,
                graphicInfo,
                null,
                null,
                null);

    }

    /**
     * Same as the overload below, but without meta microblocks, so nothing is copied between meta
     * lists and the memento stores nulls for them.
     */
    void add(UndoList undoList, LogicList targetLogicList,
             LogicList sourceLogicList,
             Modifiable modifiable,
             boolean requiresValidation,
             EditOrderContainer editOrderContainer,
             RnetMenuOrderContainer rnetMenuOrderContainer,
             boolean doUpdateMicroblockIds,
             ResourceDirector resourceDirector,
             GraphicPropertyService.GraphicInfo graphicInfo,
             List<GraphicPropertyService.GraphicProperty> propertiesToAdd) {
        addInternal(undoList, targetLogicList, sourceLogicList, modifiable, requiresValidation,
                        editOrderContainer,
                        rnetMenuOrderContainer,
                        doUpdateMicroblockIds,
                        resourceDirector,
                        graphicInfo,
                        propertiesToAdd,
                        null,
                        null);
    }

    /**
     * Meta microblocks are copied only when both sourceMeta and targetMeta are non-null.
     */
    void add(UndoList undoList, LogicList targetLogicList, LogicList sourceLogicList,
             Modifiable modifiable, boolean requiresValidation,
             EditOrderContainer editOrderContainer,
             RnetMenuOrderContainer rnetMenuOrderContainer,
             boolean doUpdateMicroblockIds,
             ResourceDirector resourceDirector,
             GraphicPropertyService.GraphicInfo graphicInfo,
             List<GraphicPropertyService.GraphicProperty> propertiesToAdd,
             ControlProgramMetaMicroblocks sourceMeta,
             ControlProgramMetaMicroblocks targetMeta) {
        addInternal(undoList, targetLogicList, sourceLogicList, modifiable, requiresValidation,
                editOrderContainer,
                rnetMenuOrderContainer,
                doUpdateMicroblockIds,
                resourceDirector,
                graphicInfo,
                propertiesToAdd,
                sourceMeta,
                targetMeta);
    }

    /**
     * An empty source does nothing at all: no size notice, no undo entry and no modified flag.
     * Every step below works on the source list's items, so the source must stay intact until the
     * memento has copied it.
     */
    private void addInternal(UndoList undoList, LogicList targetLogicList, LogicList sourceLogicList,
                             Modifiable modifiable, boolean requiresValidation,
                             EditOrderContainer editOrderContainer,
                             @Nullable RnetMenuOrderContainer rnetMenuOrderContainer,
                             boolean doUpdateMicroblockIds,
                             ResourceDirector resourceDirector,
                             GraphicPropertyService.GraphicInfo graphicInfo,
                             @Nullable List<GraphicPropertyService.GraphicProperty> propertiesToAdd,
                             @Nullable ControlProgramMetaMicroblocks sourceMicroblockMeta,
                             @Nullable ControlProgramMetaMicroblocks targetMicroblockMeta) {
        if (!sourceLogicList.isEmpty()) {
            // A copy is taken so that the comparison after addAll does not depend on whether
            // getBounds returns a shared Rectangle that addAll changes.
            Rectangle boundsBeforeAdd = new Rectangle(targetLogicList.getBounds());

            targetLogicList.addAll(sourceLogicList);

            if (!boundsBeforeAdd.equals(targetLogicList.getBounds())) { // update the size service listeners
                sizeService.notifyLogicListSizeChange(targetLogicList);
            }

            if (doUpdateMicroblockIds) {
                updateMicroblockIds(sourceLogicList, new IDCounter(this)); // pass in 'this' so we can remember the last ID used
            }

            ConnectionAssistant.makeConnections(sourceLogicList, targetLogicList);

            // Only the source's top-level microblocks are appended to the edit and rnet menu
            // orders; microblocks nested in multiblocks are not.
            editOrderService.appendToEndOfEditOrder(editOrderContainer, sourceLogicList.getMicroblocks());

            addToRnetMenuOrder(rnetMenuOrderContainer, sourceLogicList.getMicroblocks());

            notifyFiguresOfAddition(sourceLogicList, resourceDirector);
            if (propertiesToAdd != null) {
                graphicInfo.addAll(propertiesToAdd);
            }

            // Each meta microblock in the source's flat list is added to the target meta list, so
            // the target gains one entry per source entry.
            if (sourceMicroblockMeta != null && targetMicroblockMeta != null) // then update the metamicroblocks
                for (MetaMicroblockInstance mmi : sourceMicroblockMeta.getFlatList()) {
                    targetMicroblockMeta.add(mmi);
                }

            // With a null undo list the addition happens but cannot be undone from here.
            if (undoList != null) {
                Memento addMemento = new AddMemento(targetLogicList, sourceLogicList,
                        editOrderContainer, rnetMenuOrderContainer, resourceDirector, graphicInfo,
                        propertiesToAdd,
                        sourceMicroblockMeta,
                        targetMicroblockMeta);
                undoList.add(addMemento);
            }

            // adding microblocks, labels or wires is reported with a different change type than figures only
            int changeType = 4;
            if ((!sourceLogicList.getMicroblocks().isEmpty()) || (!sourceLogicList.getLabels().isEmpty()) || (!sourceLogicList.getWires().isEmpty())) {
                changeType = 2;
            }
            modifiable.setModified(requiresValidation, changeType);
        }
    }

    @Override
    public long getLastIDUsed() {
        return lastUniqueIDUsed;
    }

    /**
     * Told of an ID a microblock read from a file has, so IDs handed out later are above it.
     */
    public void noteIDUsed(long uniqueID) {
        // Keeps the maximum. If the last ID is 10, noting 7 leaves 10, while noting 15 raises it
        // to 15.
        if (uniqueID > lastUniqueIDUsed)
            lastUniqueIDUsed = uniqueID;
    }

    /**
     * The container is only dereferenced inside the loop, so a null container with an empty
     * microblock list passes.
     */
    private void addToRnetMenuOrder(RnetMenuOrderContainer rnetMenuOrderContainer, List<Microblock> itemsToOrder) {
        for (Microblock mb : itemsToOrder) {
            rnetMenuOrderContainer.getRnetMenuOrder().add(mb);
        }
    }

    /**
     * A single IDCounter is shared through the recursion into multiblocks, so nested microblocks
     * continue the same run of IDs instead of starting a new one. lastUniqueIDUsed is overwritten
     * with each new ID rather than compared.
     */
    private void updateMicroblockIds(LogicList sourceLogicList, IDCounter idCounter) {
        for (Microblock microblock : sourceLogicList.getMicroblocks()) {
            long uniqueID = idCounter.getNextID();
            microblock.setUniqueID(uniqueID);
            lastUniqueIDUsed = uniqueID;
        }

        for (Multiblock multiblock : sourceLogicList.getMultiblocks()) {
            updateMicroblockIds(multiblock.getLogicBlock().getLogicList(), idCounter);
        }
    }

    /**
     * Returns a map from each microblock's old ID to its new one, so callers can re-point
     * references. This does not recurse into multiblocks. If two inputs share an old ID, the later
     * one's mapping overwrites the earlier.
     */
    Map<Long, Long> updateMicroblockIds(List<Microblock> sourceMicroblocks) {
        Map<Long, Long> peerMappings = new HashMap<Long, Long>();
        IDCounter idCounter = new IDCounter(this);
        for (Microblock microblock : sourceMicroblocks) {
            long uniqueID = idCounter.getNextID();
            peerMappings.put(microblock.getUniqueID(), uniqueID);
            microblock.setUniqueID(uniqueID);
            lastUniqueIDUsed = uniqueID;
        }

        return peerMappings;
    }

    /**
     * Figures take their resources from the director here; undo goes back through DeleteService
     * with the same director.
     */
    private void notifyFiguresOfAddition(LogicList sourceLogicList,
                                         ResourceDirector resourceDirector) {

        for (Figure figure : sourceLogicList.getFigures()) {
            figure.addResources(resourceDirector);
        }
    }

    /**
     * An inner, non-static class, so that restore can reach the outer service's deleteService.
     */
    public class AddMemento implements Memento {
        private LogicList source;
        private LogicList target;
        private EditOrderContainer editOrderContainer;
        private List<GraphicPropertyService.GraphicProperty> propertiesToAdd;
        private ControlProgramMetaMicroblocks sourceMeta;
        private ControlProgramMetaMicroblocks targetMeta;
        private ResourceDirector rd;
        private RnetMenuOrderContainer rnetMenuOrderContainer;
        private GraphicPropertyService.GraphicInfo graphicInfo;

        public AddMemento(LogicList target, LogicList source,
                          EditOrderContainer editOrderContainer,
                          RnetMenuOrderContainer rnetMenuOrderContainer,
                          ResourceDirector rd,
                          GraphicPropertyService.GraphicInfo graphicInfo,
                          List<GraphicPropertyService.GraphicProperty> propertiesToAdd,
                          ControlProgramMetaMicroblocks sourceMeta,
                          ControlProgramMetaMicroblocks targetMeta) {
            this.rnetMenuOrderContainer = rnetMenuOrderContainer;
            this.graphicInfo = graphicInfo;
            this.editOrderContainer = editOrderContainer;
            this.propertiesToAdd = propertiesToAdd;
            this.sourceMeta = sourceMeta;
            this.targetMeta = targetMeta;
            // The memento fills its own list from source, so later changes to the caller's source
            // list do not change what undo removes.
            this.source = new LogicListInstance();
            this.source.addAll(source);
            this.target = target;
            this.rd = rd;
        }

        @Override
        public void restore(UndoList undoList, Modifiable modifiable) {
            // Undo is a delete of the remembered items, using the same containers, properties and
            // director as the add. The meta lists are passed in target, source order.
            deleteService.delete(undoList, target, source, modifiable,
                    editOrderContainer,
                    rnetMenuOrderContainer,
                    rd,
                    graphicInfo,
                    propertiesToAdd,
                    targetMeta,
                    sourceMeta);
        }

        @Override
        public String getDescription(LanguageInfo languageInfo) {
            // Only figures, microblocks, labels and wires are counted toward the description.
            int numFigures = source.getFigures().size();
            int numMicroblocks = source.getMicroblocks().size();
            int numLabels = source.getLabels().size();
            int numWires = source.getWires().size();
            int numItemsInClipBoard = numFigures + numMicroblocks + numLabels + numWires;

            String description = null;

            // Example: one added figure yields the "Added_Figure" text with the figure's display
            // name. Two microblocks and one wire total 3 and take the plural text with "3".
            if (numItemsInClipBoard == 1) { // check for singular form of description
                if (numFigures == 1) {
                    Object[] coords = new Object[]{languageInfo.getText(source.getFigures().get(0).getDefinition().getDisplayNameResourceKey())};
                    description = MessageFormat.format(languageInfo.getText("Added_Figure"), coords);
                }
                else if (numMicroblocks == 1) {
                    Object[] coords = new Object[]{languageInfo.getText(source.getMicroblocks().get(0).getDisplayNameKey())};
                    description = MessageFormat.format(languageInfo.getText("Added_Microblock"), coords);
                }
                else if (numLabels == 1) {
                    description = languageInfo.getText("Added_Label");
                }
                else if (numWires == 1) {
                    description = languageInfo.getText("Added_Wire");
                }
            }
            else { // default to plural form of description

                description = languageInfo.getText("add-msg-plural");

                // The count is turned into a String so that MessageFormat inserts the digits as
                // they are, with no number formatting such as grouping.
                Object[] coords = new Object []{numItemsInClipBoard + ""};
                description = MessageFormat.format(description,coords);
            }

            return description;
        }
    }

    /**
     * The item is renamed only if it has no name or its name is already taken, compared ignoring
     * case. The item must also be Definitionable, or the cast below fails. The suffix starts at
     * the list size plus one. Example: prefix W with four wires named W001 to W004 gives W005, and
     * if W005 is taken it moves on to W006.
     */
    public static void generateUniqueReferenceName(ReferenceNameable referencing, List referenceNameables)
    {
        if (referencing.getReferenceName() == null || isReferenceNameInList(referencing.getReferenceName(), referenceNameables))
        {
            String defaultReferenceName = ((Definitionable) referencing).getDefinition().getReferenceNamePrefix();
            // The pattern pads to at least three digits, so 7 gives 007, while 1000 prints in full
            // as 1000.
            NumberFormat formatter  = new DecimalFormat("000");
            int numberSuffix = referenceNameables.size() + 1;
            String referenceName = defaultReferenceName + formatter.format(numberSuffix);

            while (isReferenceNameInList(referenceName, referenceNameables)) {
                referenceName = defaultReferenceName + formatter.format(++numberSuffix);
            }

            // now make the reference name
            referencing.setReferenceName(referenceName);
        }
    }

    /**
     * Each item in the list is checked against the same list of all items; names set earlier in
     * this loop count only if those items are in that list.
     */
    void generateUniqueReferenceNames(List referencingList, List listOfAllReferenceableItems)
    {
        for (Object referencer : referencingList)
        {
            ReferenceNameable referencing = (ReferenceNameable) referencer;
            generateUniqueReferenceName(referencing, listOfAllReferenceableItems);
        }
    }

    /**
     * Unlike the method above, an existing name is kept as the base, and the suffix starts at 2
     * without padding. Example: a taken name Pump becomes Pump2, or Pump3 if Pump2 is also taken.
     * A null name on an item that is not Definitionable uses an empty base, giving 2, 3 and so on.
     */
    public static void generateNonStandardUniqueReferenceName(ReferenceNameable referencing, List referenceNameables)
    {
        if (referencing.getReferenceName() == null || isReferenceNameInList(referencing.getReferenceName(), referenceNameables))
        {
            String defaultReferenceName = referencing.getReferenceName();
            if (defaultReferenceName == null) {
                defaultReferenceName = (referencing instanceof Definitionable)
                        ? ((Definitionable) referencing).getDefinition().getReferenceNamePrefix() : "";
            }
            int counter = 2;
            String referenceName = defaultReferenceName + (counter++);

            while (isReferenceNameInList(referenceName, referenceNameables)) {
                referenceName = defaultReferenceName + (counter++);
            }

            // now make the reference name
            referencing.setReferenceName(referenceName);
        }
    }

    /**
     * The comparison ignores case and stops at the first match; an empty list returns false. Every
     * item in the list must have a non-null reference name, because equalsIgnoreCase is called on
     * it.
     */
    public static boolean isReferenceNameInList(String referenceName, List listOfAllReferenceableItems)
    {
        Iterator it = listOfAllReferenceableItems.iterator();
        boolean isMatchFound = false;

        while (it.hasNext() && !isMatchFound) {
            ReferenceNameable value = (ReferenceNameable) it.next();
            isMatchFound = value.getReferenceName().equalsIgnoreCase(referenceName);
        }

        return isMatchFound;
    }
}
