package com.callazo.logicbuilder.foundation;

/**
 * Knows the control program the user works on now (the one in the front window).
 */
public interface CurrentControlProgramContainer {

    /** @return the current control program, or null when there is none. */
    ControlProgram getCurrentControlProgram();
}
