/*
 * Menu action that keeps no state beyond the application it was built with; each activation hands
 * over to Application.validate(), which does the checking and reporting.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

/**
 * Validates the control program shown and tells its mistakes.
 */
public class DisplayErrorsAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final Application application;

    public DisplayErrorsAction(LanguageInfo languageInfo, Application application) {
        super(languageInfo, "display-errors", "resources/toolbar/empty.gif", "display-errors-mnemonic", null, null);
        this.application = application;
    }

    /**
     * The event itself is not read; every activation leads to the same single call.
     */
    public void actionPerformed(ActionEvent e) {
        application.validate();
    }
}
