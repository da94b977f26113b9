package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.ControlProgram;

/**
 * Locks programs from the user (a locked program is saved locked and may not be edited) and
 * unlocks them.
 */
public class LockedControlProgramService {
    /**
     * Told when a program is locked or unlocked.
     */
    public interface LockedStateObserver {
        void lockedStateChanged(ControlProgram controlProgram);
    }

    private final ObservableOverlord observableOverlord = new ObservableOverlord();

    /**
     * @param inEventQueue true to tell the observer on the AWT event thread
     */
    public void addLockedStateObserver(LockedStateObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    /**
     * Locks or unlocks the program; a change marks it modified.
     */
    public void changeLockState(final ControlProgram controlProgram, boolean locked) {
        if (controlProgram.isLockedFromUser() == locked)
            return;
        controlProgram.setLockedFromUser(locked ? ControlProgram.LockedState.locked : ControlProgram.LockedState.unlocked);
        controlProgram.setModified(true, 0);
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((LockedStateObserver) observer).lockedStateChanged(controlProgram);
            }
        });
    }
}
