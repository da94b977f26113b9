package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;


import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Rebuilds the texts of the definitions' properties in the libraries' resources. This build writes no library resources: the action tells the user so.
 */
public class RebuildPropertyResourcesAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public RebuildPropertyResourcesAction(JFrame parent, LanguageInfo languageInfo) {
        super(languageInfo, "rebuild-property-resources", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-in-this-build", "rebuilding the property texts of the libraries"));
    }
}
