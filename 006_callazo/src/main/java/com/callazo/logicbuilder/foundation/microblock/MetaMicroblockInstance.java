package com.callazo.logicbuilder.foundation.microblock;

/**
 * A meta microblock: one that belongs to the control program as a whole (kept in its
 * ControlProgramMetaMicroblocks) rather than to a place on the logic page. The concrete microblock
 * model it is built on is not in the tree yet, so this names only what the program's meta list
 * needs of it: being a microblock.
 */
public abstract class MetaMicroblockInstance implements Microblock {
}
