package com.callazo.logicbuilder.foundation.microblock;

import java.awt.Point;

/**
 * A receptacle on the outside of a multiblock. It is joined to the receptacle of the multiblock
 * I/O point inside, so connections pass through it.
 */
public class MultiblockReceptacle extends MicroblockReceptacle {

    public MultiblockReceptacle(Multiblock multiblock, MultiblockReceptacleDefinition multiblockReceptacleDefinition, Point location) {
        super(multiblock, multiblockReceptacleDefinition, location);
    }

    public MultiblockReceptacleDefinition getMultiblockReceptacleDefinition() {
        return (MultiblockReceptacleDefinition) getReceptacleDefinition();
    }
}
