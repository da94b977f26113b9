package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * The service that keeps the outside shape of multiblocks in step with their inside logic.
 */
public interface MultiblockShapeService {

    /**
     * Makes the receptacles of the multiblock match the input and output points of its logic
     * block, keeping the connections of the list it sits in to receptacles that remain.
     */
    void refreshReceptacles(Multiblock multiblock, LogicList logicListContainingMultiblock, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier);
}
