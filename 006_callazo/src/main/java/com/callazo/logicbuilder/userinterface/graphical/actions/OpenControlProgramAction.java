package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.Application;

import java.awt.event.ActionEvent;

/**
 * Opens a control program file the user chooses.
 */
public class OpenControlProgramAction extends InternationalizedAbstractAction {
    private final Application application;

    public OpenControlProgramAction(LanguageInfo languageInfo, Application application) {
        super(languageInfo, "open", "resources/toolbar/empty.gif", "open-mnemonic", null, "open-accelerator");
        this.application = application;
    }

    public void actionPerformed(ActionEvent e) {
        application.open(null);
    }

    /** Opens the file (one of the files used last, say) without asking. */
    public void open(java.io.File file) {
        application.open(file);
    }
}
