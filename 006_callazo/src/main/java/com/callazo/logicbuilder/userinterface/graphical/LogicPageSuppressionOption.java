/*
 * Reports, as the selected state of a synchronization group, whether the logic page of the current
 * control program is suppressed. The flag is read from the program on every call rather than kept
 * here, so the option follows whichever program is current and needs no setter.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

/**
 * Whether the logic page of the program shown is suppressed.
 */
public class LogicPageSuppressionOption implements SynchronizationGroup {
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;

    public LogicPageSuppressionOption(ControlProgramViewInfoLord controlProgramViewInfoLord) {
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    }

    public boolean isSelected() {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // With no current program the option reads as unselected instead of dereferencing null.
        return controlProgram != null && controlProgram.suppressLogicPage();
    }
}
