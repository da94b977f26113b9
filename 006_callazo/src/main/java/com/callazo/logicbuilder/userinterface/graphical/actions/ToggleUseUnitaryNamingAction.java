/*
 * Check-style action for unitary naming that, when Feature reports UseUnitaryNaming as
 * unsupported, shows a message dialog naming that feature over the parent window.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Turns the program's unitary naming on or off. It needs the licence feature UseUnitaryNaming, which
 * this build never has: the action refuses.
 */
public class ToggleUseUnitaryNamingAction extends InternationalizedAbstractSynchronizedAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public ToggleUseUnitaryNamingAction(JFrame parent, LanguageInfo languageInfo) {
        // Only the toggle-use-unitary-naming key and icon path are passed; the constructor neither
        // sets a mnemonic nor sets the check from any state.
        super(languageInfo, "toggle-use-unitary-naming", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        // Checked on each click, so the answer follows what Feature reports at that moment; the
        // feature's enum name fills the feature-not-licensed text.
        if (!Feature.UseUnitaryNaming.isSupported())
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("feature-not-licensed", Feature.UseUnitaryNaming.name()));
    }
}
