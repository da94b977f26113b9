package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.ui.synchronize.SynchronizationGroup;

/**
 * Whether values are shown in metric units (selected) or American ones. This build shows values as
 * they are stored, so the option stays as it starts: American.
 */
public class MetricOption implements SynchronizationGroup {
    public boolean isSelected() {
        return false;
    }
}
