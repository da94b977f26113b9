package com.callazo.logicbuilder.foundation.microblock;

/**
 * A microblock inside a multiblock that stands for one of the multiblock's inputs or outputs.
 * It is a guide for editing and is not executed.
 */
public interface MultiblockIOPoint extends Microblock {

    /**
     * @return the receptacle of this point, which is joined to the multiblock's receptacle.
     */
    MultiblockIOPointReceptacle getMultiblockReceptacle();
}
