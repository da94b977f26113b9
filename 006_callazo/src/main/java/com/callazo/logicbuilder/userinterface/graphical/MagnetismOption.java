package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.ui.synchronize.SynchronizationGroup;

/**
 * Magnetism: while it is on, moved items land on the grid.
 */
public class MagnetismOption implements SynchronizationGroup {
    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
