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

    /**
     * @return true when the ZN rules are overridden for this multiblock: its blocks are neither
     *         counted nor checked against them.
     */
    boolean znRulesAreOverridden();
}
