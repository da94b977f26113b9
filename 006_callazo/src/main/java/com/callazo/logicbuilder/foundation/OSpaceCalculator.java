/*
 * Gives every output receptacle of the ordered microblocks a position in one flat list and
 * resolves a microblock's inputs and outputs to those positions. The constructor builds the list
 * once from the execution-order links; the lookups afterwards only read it. An input's source
 * comes from the microblock's own link, or from LinkService when the microblock has no link. A
 * source on a multiblock receptacle is followed through to its single non-multiblock source before
 * its index is taken. Any unresolved source, missing index or duplicate receptacle throws a
 * RuntimeException.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.executionorder.DetermineExecutionOrderEditor;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPointReceptacle;
import com.callazo.logicbuilder.foundation.microblock.MultiblockReceptacle;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.services.LinkService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OSpaceCalculator {
    /**
     * A receptacle's index is its position here. If the first microblock has outputs A and B and
     * the second has C, then A=0, B=1 and C=2.
     */
    private List<Receptacle> receptaclesInExecutionOrder = new ArrayList<Receptacle>();
    private List<DetermineExecutionOrderEditor.MicroblockLink> executionOrderInfo;

    public OSpaceCalculator(List<DetermineExecutionOrderEditor.MicroblockLink> executionOrderInfo) {
        this.executionOrderInfo = executionOrderInfo;
        putReceptaclesInExecutionOrder(executionOrderInfo);
    }

    /**
     * A receptacle reached twice, through any microblock, stops construction.
     */
    private void putReceptaclesInExecutionOrder(List<DetermineExecutionOrderEditor.MicroblockLink> executionOrderInfo) {
        for (DetermineExecutionOrderEditor.MicroblockLink microblockLink : executionOrderInfo) {
            Iterator receptacleIterator = microblockLink.getMicroblock().getOutputReceptacles().iterator();
            while (receptacleIterator.hasNext()) {
                Receptacle receptacle = (Receptacle) receptacleIterator.next();
                if (receptaclesInExecutionOrder.contains(receptacle)) {
                    throw new RuntimeException("Internal error: duplicate receptacles in execution order: " + microblockLink.getMicroblock().getReferenceName() + ", " + receptacle.toString());
                }
                receptaclesInExecutionOrder.add(receptacle);
            }
        }
    }

    /**
     * Returns one index per input receptacle, in the microblock's input order.
     */
    public List<Integer> getInputReceptacleIndices(Microblock microblock) {
        List<Integer> inputs = new ArrayList<Integer>();
        DetermineExecutionOrderEditor.MicroblockLink microblockStructure = getMicroblockLink(microblock);
        Iterator receptacleIterator = microblock.getInputReceptacles().iterator();
        while (receptacleIterator.hasNext()) {
            Receptacle destinationReceptacle = (Receptacle) receptacleIterator.next();
            Receptacle sourceReceptacle;
            if (microblockStructure == null) {
                // Without a link, the first source LinkService finds is used, or null when it
                // finds none.
                List<Receptacle> sources = LinkService.findNonMultiblockReceptacleSourceOfLink(destinationReceptacle);
                sourceReceptacle = sources.isEmpty() ? null : sources.get(0);
            } else {
                sourceReceptacle = microblockStructure.getSourceReceptacle(destinationReceptacle);
            }
            if (sourceReceptacle == null) {
                throw new RuntimeException("Internal error: No source receptacle found for destination receptacle '" + destinationReceptacle + "' on microblock "  + microblock.getReferenceName());
            }
            int index = getReceptacleIndex(sourceReceptacle);
            if (index == -1) {
                throw new RuntimeException("Internal error: No index found for source receptacle '" + sourceReceptacle + "' on microblock "  + microblock.getReferenceName());
            }
            inputs.add(index);
        }
        return inputs;
    }

    /**
     * Uses exact class comparison, so only these two receptacle classes are followed to a source,
     * and that must yield exactly one source. Returns -1 when the resolved receptacle is not in
     * the list.
     */
    public int getReceptacleIndex(Receptacle sourceReceptacle) {
        Class<? extends Receptacle> currentReceptacleClass = sourceReceptacle.getClass();
        if ((currentReceptacleClass == MultiblockIOPointReceptacle.class) ||
                (currentReceptacleClass == MultiblockReceptacle.class)) {
            List<Receptacle> sources = LinkService.findNonMultiblockReceptacleSourceOfLink(sourceReceptacle);
            int sourceCount = sources.size();
            if (sourceCount != 1) {
                throw new RuntimeException("Internal error: Invalid number of source receptacles  ( " + sourceCount + " ) returned for - " + sourceReceptacle);
            }
            sourceReceptacle = sources.get(0);
        }
        return receptaclesInExecutionOrder.indexOf(sourceReceptacle);
    }

    /**
     * Finds the first link whose microblock is the same object, or null if none matches.
     */
    private DetermineExecutionOrderEditor.MicroblockLink getMicroblockLink(Microblock soughtInputMicroblock) {
        DetermineExecutionOrderEditor.MicroblockLink microblockLink = null;
        Iterator<DetermineExecutionOrderEditor.MicroblockLink> iterator = executionOrderInfo.iterator();
        while (iterator.hasNext() && (microblockLink == null)) {
            DetermineExecutionOrderEditor.MicroblockLink link = iterator.next();
            microblockLink = link;
            if (link.getMicroblock() != soughtInputMicroblock) {
                microblockLink = null;
            }
        }
        return microblockLink;
    }

    /**
     * Outputs are looked up directly, with no multiblock resolution, and each must already be in
     * the list.
     */
    public List<Integer> getOutputReceptacleIndices(Microblock microblock) {
        List<Integer> outputs = new ArrayList<Integer>();
            Iterator receptacleIterator = microblock.getOutputReceptacles().iterator();
            while (receptacleIterator.hasNext()) {
                Receptacle sourceReceptacle = (Receptacle) receptacleIterator.next();
                int index = receptaclesInExecutionOrder.indexOf(sourceReceptacle);
                if (index == -1) {
                    throw new RuntimeException("Internal error: No index found for source receptacle '" + sourceReceptacle + "' on microblock "  + microblock.getReferenceName());
                }
                outputs.add(index);
            }
        return outputs;
    }

    /**
     * Returns a copy, so callers cannot reorder the indices.
     */
    public List<Receptacle> getReceptaclesInExecutionOrderForDebugPurposes() {
        return new ArrayList<Receptacle>(receptaclesInExecutionOrder);
    }
}
