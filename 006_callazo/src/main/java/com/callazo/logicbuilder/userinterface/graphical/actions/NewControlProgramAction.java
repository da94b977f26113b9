/*
 * Menu action that hands the request for a new control program straight to the application, which
 * does all the work; the action keeps nothing but that reference.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.Application;

import java.awt.event.ActionEvent;

/**
 * Shows a new, empty control program.
 */
public class NewControlProgramAction extends InternationalizedAbstractAction {
    private final Application application;

    public NewControlProgramAction(LanguageInfo languageInfo, Application application) {
        // Unlike the reorder actions, this one also gives the superclass an accelerator key,
        // new-accelerator, besides the name and mnemonic keys.
        super(languageInfo, "new", "resources/toolbar/empty.gif", "new-mnemonic", null, "new-accelerator");
        this.application = application;
    }

    public void actionPerformed(ActionEvent e) {
        application.newControlProgram();
    }
}
