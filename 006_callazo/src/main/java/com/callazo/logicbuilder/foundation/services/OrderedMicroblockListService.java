package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the ordered microblock lists of a program (the edit order, the network menu order) in step
 * when microblocks are added and removed, and puts removed ones back where they stood.
 */
public class OrderedMicroblockListService {

    /** @return an editor of the logic block's edit order */
    public EditOrderEditor createEditor(com.callazo.logicbuilder.foundation.LogicBlock logicBlock, com.callazo.logicbuilder.foundation.interfaces.ServiceDirector serviceDirector,
                                        com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier valueSetIdentifier,
                                        com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                        com.callazo.logicbuilder.foundation.ControlProgram controlProgram) {
        return new EditOrderEditor(logicBlock);
    }

    /** Appends the microblocks the edit order doesn't hold yet, in the order given. */
    public void appendToEndOfEditOrder(EditOrderContainer editOrderContainer, List<Microblock> microblocks) {
        List<Microblock> editOrder = editOrderContainer.getEditOrder();
        for (Microblock microblock : microblocks) {
            if (!editOrder.contains(microblock))
                editOrder.add(microblock);
        }
    }

    /**
     * Removes the microblocks from the edit order.
     *
     * @return where each removed one stood, in order of position
     */
    public List<RemovedMicroblockIndex> removeFromEditOrder(EditOrderContainer editOrderContainer, List<Microblock> microblocks) {
        return remove(editOrderContainer.getEditOrder(), microblocks);
    }

    /**
     * Removes the microblocks from the network menu order; a program part without one (null)
     * removes nothing.
     *
     * @return where each removed one stood, in order of position
     */
    public List<RemovedMicroblockIndex> removeFromRnetMenuOrder(RnetMenuOrderContainer rnetMenuOrderContainer, List<Microblock> microblocks) {
        if (rnetMenuOrderContainer == null)
            return new ArrayList<RemovedMicroblockIndex>();
        return remove(rnetMenuOrderContainer.getRnetMenuOrder(), microblocks);
    }

    /** Puts removed microblocks back in the edit order where they stood. */
    public void resetEditOrder(EditOrderContainer editOrderContainer, List<RemovedMicroblockIndex> removedIndices) {
        reset(editOrderContainer.getEditOrder(), removedIndices, null);
    }

    /**
     * Puts removed microblocks back in the network menu order where they stood; only those the
     * target list holds again come back.
     */
    public void resetRnetMenuOrder(RnetMenuOrderContainer rnetMenuOrderContainer, LogicList target, List<RemovedMicroblockIndex> removedIndices) {
        if (rnetMenuOrderContainer == null)
            return;
        reset(rnetMenuOrderContainer.getRnetMenuOrder(), removedIndices, target);
    }

    private static List<RemovedMicroblockIndex> remove(List<Microblock> orderedList, List<Microblock> microblocks) {
        List<RemovedMicroblockIndex> removed = new ArrayList<RemovedMicroblockIndex>();
        for (int i = 0; i < orderedList.size(); i++) {
            if (microblocks.contains(orderedList.get(i)))
                removed.add(new RemovedMicroblockIndex(orderedList.get(i), i));
        }
        for (RemovedMicroblockIndex removedIndex : removed)
            orderedList.remove(removedIndex.getMicroblock());
        return removed;
    }

    /**
     * Taken out wherever they are now (an undo may have appended them at the end) and inserted
     * again from the lowest position up, so each lands where it stood.
     */
    private static void reset(List<Microblock> orderedList, List<RemovedMicroblockIndex> removedIndices, LogicList target) {
        List<RemovedMicroblockIndex> byPosition = new ArrayList<RemovedMicroblockIndex>(removedIndices);
        Collections.sort(byPosition, new Comparator<RemovedMicroblockIndex>() {
            public int compare(RemovedMicroblockIndex first, RemovedMicroblockIndex second) {
                return Integer.compare(first.getIndex(), second.getIndex());
            }
        });
        for (RemovedMicroblockIndex removedIndex : byPosition)
            orderedList.remove(removedIndex.getMicroblock());
        for (RemovedMicroblockIndex removedIndex : byPosition) {
            if (target != null && !target.contains(removedIndex.getMicroblock()))
                continue;
            orderedList.add(Math.min(removedIndex.getIndex(), orderedList.size()), removedIndex.getMicroblock());
        }
    }
}
