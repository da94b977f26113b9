package com.callazo.logicbuilder.foundation.secure;

/**
 * Asks the user about the security of secure microblocks.
 */
public interface SecureMicroblockMessenger {

    /** @return true when the user agrees to turn security off. */
    boolean turnSecurityOff();
}
