package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.toolscommon.meta.MetaContextID;

/**
 * A meta microblock: one that belongs to the control program as a whole (kept in its
 * ControlProgramMetaMicroblocks) rather than to a place on the logic page. The concrete microblock
 * model it is built on is not in the tree yet, so this names only what the program's meta list
 * and the native format need of it: being a microblock of a meta context.
 */
public abstract class MetaMicroblockInstance implements Microblock {

    /** @return the context the meta microblock belongs to. */
    public abstract MetaContextID getMetaContextID();
}
