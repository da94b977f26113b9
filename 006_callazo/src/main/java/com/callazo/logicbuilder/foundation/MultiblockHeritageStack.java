package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.microblock.Multiblock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where in a control program something lies: the top logic block and the multiblocks, outermost
 * first, that one steps into to reach it.
 */
public class MultiblockHeritageStack {
    private final LogicBlock topLogicBlock;
    private final List<Multiblock> multiblocks = new ArrayList<Multiblock>();

    public MultiblockHeritageStack(LogicBlock topLogicBlock) {
        this.topLogicBlock = topLogicBlock;
    }

    /**
     * Makes a copy that later steps of either stack do not change.
     */
    public MultiblockHeritageStack(MultiblockHeritageStack other) {
        this.topLogicBlock = other.topLogicBlock;
        this.multiblocks.addAll(other.multiblocks);
    }

    public void stepIntoMultiblock(Multiblock multiblock) {
        multiblocks.add(multiblock);
    }

    public void stepOutOfMultiblock() {
        multiblocks.remove(multiblocks.size() - 1);
    }

    public LogicBlock getTopLogicBlock() {
        return topLogicBlock;
    }

    /**
     * @return the multiblocks stepped into, outermost first, as a read-only view.
     */
    public List<Multiblock> getMultiblocks() {
        return Collections.unmodifiableList(multiblocks);
    }

    /**
     * @return the logic block reached: the innermost multiblock's, or the top one.
     */
    public LogicBlock getCurrentLogicBlock() {
        return multiblocks.isEmpty() ? topLogicBlock : multiblocks.get(multiblocks.size() - 1).getLogicBlock();
    }

    public boolean equals(Object object) {
        if (!(object instanceof MultiblockHeritageStack)) {
            return false;
        }
        MultiblockHeritageStack other = (MultiblockHeritageStack) object;
        return other.topLogicBlock == topLogicBlock && other.multiblocks.equals(multiblocks);
    }

    public int hashCode() {
        return System.identityHashCode(topLogicBlock) * 31 + multiblocks.hashCode();
    }

    public String toString() {
        StringBuilder text = new StringBuilder("top");
        for (Multiblock multiblock : multiblocks) {
            text.append(" / ").append(multiblock.getReferenceName());
        }
        return text.toString();
    }
}
