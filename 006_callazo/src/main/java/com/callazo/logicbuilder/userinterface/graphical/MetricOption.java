package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

/**
 * Whether the program shown keeps its values in metric units (selected) or American ones: the
 * metric flag of its default value set.
 */
public class MetricOption implements SynchronizationGroup {
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;

    public MetricOption(ControlProgramViewInfoLord controlProgramViewInfoLord) {
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    }

    public boolean isSelected() {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        return controlProgram != null && controlProgram.getValueSetLord().getDefaultValueSetIdentifier().isMetric();
    }
}
