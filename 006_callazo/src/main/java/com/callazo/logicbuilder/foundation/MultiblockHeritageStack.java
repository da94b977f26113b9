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

    /**
     * @return the logic blocks from the top one to the one reached, one more than the multiblocks
     *         stepped into.
     */
    public List<LogicBlock> getAncestry() {
        List<LogicBlock> ancestry = new ArrayList<LogicBlock>();
        ancestry.add(topLogicBlock);
        for (Multiblock multiblock : multiblocks) {
            ancestry.add(multiblock.getLogicBlock());
        }
        return ancestry;
    }

    /**
     * @return the multiblock of the stack that lies on the logic block, or null when the stack
     *         does not pass through it.
     */
    public Multiblock getMultiblockInLogicBlock(LogicBlock logicBlock) {
        LogicBlock current = topLogicBlock;
        for (Multiblock multiblock : multiblocks) {
            if (current == logicBlock)
                return multiblock;
            current = multiblock.getLogicBlock();
        }
        return null;
    }

    /**
     * @param includeTop true to start the path with "top"
     * @return the reference names of the multiblocks stepped into, outermost first, joined by "/"
     */
    public String generatePath(boolean includeTop) {
        StringBuilder path = new StringBuilder(includeTop ? "top" : "");
        for (Multiblock multiblock : multiblocks) {
            if (path.length() > 0)
                path.append('/');
            path.append(multiblock.getReferenceName());
        }
        return path.toString();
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
