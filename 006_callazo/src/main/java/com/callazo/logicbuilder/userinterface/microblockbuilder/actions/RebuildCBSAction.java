package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;


import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Rebuilds the compiled definitions of the libraries. This build has no compiler of definitions: the action tells the user so.
 */
public class RebuildCBSAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public RebuildCBSAction(JFrame parent, LanguageInfo languageInfo) {
        super(languageInfo, "rebuild-cbs", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-in-this-build", "rebuilding the compiled definitions of the libraries"));
    }
}
