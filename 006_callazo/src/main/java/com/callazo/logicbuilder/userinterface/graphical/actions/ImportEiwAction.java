/*
 * Refuses the legacy import: when Feature.ImportFromEikonForWebCTRL reports that it is not
 * supported, a message dialog appears over the parent frame.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Imports a program of the legacy format (an .eiw file). It needs the licence feature ImportFromEikonForWebCTRL, which
 * this build never has: the action refuses.
 */
public class ImportEiwAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public ImportEiwAction(JFrame parent, LanguageInfo languageInfo) {
        super(languageInfo, "import-eiw", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        // The "feature-not-licensed" text is filled with the enum constant's name, so the message
        // names the exact feature missing.
        if (!Feature.ImportFromEikonForWebCTRL.isSupported())
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("feature-not-licensed", Feature.ImportFromEikonForWebCTRL.name()));
    }
}
