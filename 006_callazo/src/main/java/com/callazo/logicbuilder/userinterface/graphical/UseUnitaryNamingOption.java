/*
 * Reports, as its selected state, whether the current control program uses unitary naming. The
 * value is looked up through the view info lord on each call, so it follows whichever program is
 * current.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

/**
 * Whether the program shown uses unitary naming.
 */
public class UseUnitaryNamingOption implements SynchronizationGroup {
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;

    public UseUnitaryNamingOption(ControlProgramViewInfoLord controlProgramViewInfoLord) {
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    }

    public boolean isSelected() {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // When no program is current the option counts as not selected.
        return controlProgram != null && controlProgram.useUnitaryNaming();
    }
}
