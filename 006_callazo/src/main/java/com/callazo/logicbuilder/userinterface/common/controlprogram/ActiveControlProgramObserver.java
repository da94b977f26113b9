package com.callazo.logicbuilder.userinterface.common.controlprogram;

import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;

/**
 * Told when another control program becomes the one shown, and when programs are opened or closed.
 */
public interface ActiveControlProgramObserver {
    /**
     * @param controlProgramViewInfo the program now shown, or null when none is
     */
    void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo);

    void availableControlProgramsChanged();
}
