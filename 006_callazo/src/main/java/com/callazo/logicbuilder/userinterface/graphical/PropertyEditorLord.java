package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.ui.synchronize.SynchronizationGroup;

import java.awt.Point;

/**
 * How the properties of what is selected are edited: in a dialog (selected) or in the small
 * editor beside the page.
 */
public class PropertyEditorLord implements SynchronizationGroup {
    private boolean usingDialogEditing = true;

    /**
     * A release of the mouse on the logic page, which may have changed the selection: the window
     * edits properties in a dialog opened on the item, so no page follows the selection.
     */
    public void mouseReleased(Point point, boolean isRightButton) {
    }

    public boolean isUsingDialogEditing() {
        return usingDialogEditing;
    }

    public void setUsingDialogEditing(boolean usingDialogEditing) {
        this.usingDialogEditing = usingDialogEditing;
    }

    public boolean isSelected() {
        return usingDialogEditing;
    }
}
