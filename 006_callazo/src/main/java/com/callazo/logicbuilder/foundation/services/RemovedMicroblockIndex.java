package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
 * Where a removed microblock stood in an ordered list (edit order, network menu order), so undo
 * can put it back there.
 */
public class RemovedMicroblockIndex {
    private final Microblock microblock;
    private final int index;

    public RemovedMicroblockIndex(Microblock microblock, int index) {
        this.microblock = microblock;
        this.index = index;
    }

    public Microblock getMicroblock() {
        return microblock;
    }

    public int getIndex() {
        return index;
    }
}
