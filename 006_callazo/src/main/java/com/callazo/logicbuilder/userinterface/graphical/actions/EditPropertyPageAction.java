package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Edits the layout of the program's property page. This build has no the property page editor: the action tells
 * the user so.
 */
public class EditPropertyPageAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public EditPropertyPageAction(JFrame parent, LanguageInfo languageInfo) {
        super(languageInfo, "edit-property-page", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-in-this-build", "the property page editor"));
    }
}
