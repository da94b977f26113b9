package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.ControlProgram;

/**
 * Told when a control program is opened, closed, saved or changed.
 */
public interface ControlProgramObserver {
    void controlProgramOpened(ControlProgram controlProgram);

    void controlProgramClosed(ControlProgram controlProgram);

    void controlProgramSaved(ControlProgram controlProgram);

    /** The program's modified flag (and with it what can be undone) changed. */
    void controlProgramModifiedFlagChanged(ControlProgram controlProgram);
}
