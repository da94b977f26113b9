package com.callazo.logicbuilder.foundation.serialize;

/**
 * Told when a program file that is opened is locked by someone else.
 */
public interface LockedFileListener {
}
