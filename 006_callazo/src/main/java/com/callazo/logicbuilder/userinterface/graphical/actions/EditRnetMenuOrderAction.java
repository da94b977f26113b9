package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Edits the order of the program's RNet menu. This build has no the RNet menu order editor: the action tells
 * the user so.
 */
public class EditRnetMenuOrderAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public EditRnetMenuOrderAction(JFrame parent, LanguageInfo languageInfo) {
        super(languageInfo, "edit-rnet-menu-order", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-in-this-build", "the RNet menu order editor"));
    }
}
