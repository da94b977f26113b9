package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Edits the permissions the program's file grants others. Permissions are given in the name of the
 * licence holder; without a licence (always, in this build) the action refuses.
 */
public class EditPermissionsAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public EditPermissionsAction(JFrame parent, LanguageInfo languageInfo) {
        super(languageInfo, "edit-permissions", "resources/toolbar/empty.gif", "edit-permissions-mnemonic", null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        if (License.getPermissionsId().getId().isEmpty())
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("permissions-need-a-licence"));
    }
}
