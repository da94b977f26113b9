package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

/**
 * A microblock made of a logic block of its own.
 */
public interface Multiblock extends Microblock, LockedFromUser {

    /**
     * The path of the flag telling that the multiblock's ZN rules are overridden (the switch an
     * allowed tool made, see ControlProgram's ZN lock signature).
     */
    Path ZN_SIGNATURE_PATH = new PathInstance("DIR[@reference-name='logic-builder']/BOOL[@reference-name='zn-rules-overridden']", "value");

    /** The path of the flag telling that the multiblock may be unlocked. */
    Path IS_UNLOCKABLE_PATH = new PathInstance("DIR[@reference-name='logic-builder']/BOOL[@reference-name='unlockable']", "value");

    /**
     * @return the logic block inside the multiblock.
     */
    LogicBlock getLogicBlock();

    /**
     * @return true when the ZN rules are overridden for this multiblock: its blocks are neither
     *         counted nor checked against them.
     */
    boolean znRulesAreOverridden();

    /**
     * @return true when the multiblock is secure: only its owner may see inside it.
     */
    boolean isSecure();

    /**
     * @return true when a locked multiblock may be unlocked by its user.
     */
    boolean isUnlockable();
}
