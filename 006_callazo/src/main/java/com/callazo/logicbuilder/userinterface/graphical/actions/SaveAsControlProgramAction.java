/*
 * Menu action that asks the application to save the program shown under a new file; the
 * application does the work.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.Application;

import java.awt.event.ActionEvent;

/**
 * Saves the control program shown as a file the user chooses.
 */
public class SaveAsControlProgramAction extends InternationalizedAbstractAction {
    private final Application application;

    public SaveAsControlProgramAction(LanguageInfo languageInfo, Application application) {
        super(languageInfo, "save-as", "resources/toolbar/empty.gif", "save-as-mnemonic", null, null);
        this.application = application;
    }

    public void actionPerformed(ActionEvent e) {
        // No file is passed, so the choice of file is left to the application.
        application.saveAs(null);
    }
}
