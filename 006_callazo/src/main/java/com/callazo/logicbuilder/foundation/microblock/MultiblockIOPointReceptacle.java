package com.callazo.logicbuilder.foundation.microblock;

import java.awt.Point;

/**
 * The receptacle of a multiblock I/O point, inside the multiblock. It is joined to the
 * multiblock's own receptacle on the outside, once there is one.
 */
public class MultiblockIOPointReceptacle extends MicroblockReceptacle {
    private MultiblockReceptacle multiblockReceptacle;

    public MultiblockIOPointReceptacle(MultiblockIOPoint multiblockIOPoint, ReceptacleDefinition receptacleDefinition, Point location) {
        super(multiblockIOPoint, receptacleDefinition, location);
    }

    /**
     * @return the multiblock's receptacle this one is joined to, or null when there is none yet.
     */
    public MultiblockReceptacle getMultiblockReceptacle() {
        return multiblockReceptacle;
    }

    public void setMultiblockReceptacle(MultiblockReceptacle multiblockReceptacle) {
        this.multiblockReceptacle = multiblockReceptacle;
    }
}
