package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.ui.synchronize.SynchronizationGroup;

/**
 * How the properties of what is selected are edited: in a dialog (selected) or in the small
 * editor beside the page.
 */
public class PropertyEditorLord implements SynchronizationGroup {
    private boolean usingDialogEditing = true;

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
