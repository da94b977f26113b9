package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * The meta microblocks of a control program: microblocks that belong to the program as a whole
 * rather than to a place on its logic page. Each is kept once.
 */
public class ControlProgramMetaMicroblocks {
    private final List<MetaMicroblockInstance> metaMicroblocks = new ArrayList<MetaMicroblockInstance>();

    /** Adds a meta microblock; one already kept is not added twice. */
    public void add(MetaMicroblockInstance metaMicroblock) {
        if (!metaMicroblocks.contains(metaMicroblock))
            metaMicroblocks.add(metaMicroblock);
    }

    /** Removes every meta microblock the other holds. */
    public void removeAll(ControlProgramMetaMicroblocks toRemove) {
        metaMicroblocks.removeAll(toRemove.metaMicroblocks);
    }

    /** @return a copy of the list of meta microblocks, in the order they were added. */
    public List<MetaMicroblockInstance> getFlatList() {
        return new ArrayList<MetaMicroblockInstance>(metaMicroblocks);
    }
}
