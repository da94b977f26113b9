package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;

/**
 * A microblock made of a logic block of its own.
 */
public interface Multiblock extends Microblock, LockedFromUser {

    /**
     * @return the logic block inside the multiblock.
     */
    LogicBlock getLogicBlock();
}
