package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

/**
 * Saves the control program shown in its file; one that has none yet is saved as a file the user chooses.
 */
public class SaveControlProgramAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final Application application;

    public SaveControlProgramAction(LanguageInfo languageInfo, Application application) {
        super(languageInfo, "save", "resources/toolbar/empty.gif", "save-mnemonic", null, "save-accelerator");
        this.application = application;
    }

    public void actionPerformed(ActionEvent e) {
        application.save();
    }
}
