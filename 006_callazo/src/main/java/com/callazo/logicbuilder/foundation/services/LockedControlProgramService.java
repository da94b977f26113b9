package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;

/**
 * Locks programs from the user (a locked program is saved locked and may not be edited) and
 * unlocks them.
 */
public class LockedControlProgramService {

    /**
     * Locks or unlocks the program; a change marks it modified.
     */
    public void changeLockState(ControlProgram controlProgram, boolean locked) {
        if (controlProgram.isLockedFromUser() == locked)
            return;
        controlProgram.setLockedFromUser(locked ? ControlProgram.LockedState.locked : ControlProgram.LockedState.unlocked);
        controlProgram.setModified(true, 0);
    }
}
