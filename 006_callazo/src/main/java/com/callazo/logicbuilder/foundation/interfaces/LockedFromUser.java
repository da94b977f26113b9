package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Tells whether something is locked so the user may not change it.
 */
public interface LockedFromUser {

    boolean isLockedFromUser();
}
