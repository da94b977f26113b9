/*
 * Menu action that, each time it fires, builds a new about dialog owned by the given frame. The
 * dialog has one tab from UpdateAboutTabFactory, takes its title from the application context's
 * application name and shows the logic-builder logo. The inner dialog class reads the outer
 * action's frame and context fields, so it can only be created through an action instance.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.common.CJLogo;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.update.ui.UpdateAboutTabFactory;
import com.callazo.logicbuilder.foundation.Foundation;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class AboutAction extends InternationalizedAbstractAction {
    private JFrame parent;
    private LanguageInfo languageInfo;
    private Foundation.ApplicationContext applicationContext;

    public AboutAction(JFrame parent, LanguageInfo languageInfo,
                       Foundation.ApplicationContext applicationContext) {
        // The superclass gets the language info, the "about" and "about-mnemonic" text keys and an
        // icon path, with null for the last two arguments.
        super(languageInfo, "about", "resources/toolbar/empty.gif",
                "about-mnemonic", null, null);

        this.parent = parent;
        this.languageInfo = languageInfo;
        this.applicationContext = applicationContext;
    }

    public void actionPerformed(ActionEvent e) {
        // A fresh dialog is built on every trigger, so no dialog state carries over from one
        // opening to the next.
        LogicBuilderHelpDialog dialog = new LogicBuilderHelpDialog();
        dialog.showDialog();
    }

    public class LogicBuilderHelpDialog extends CJAboutDialog {
        public LogicBuilderHelpDialog() {
            super(parent, new CJAboutDialog.Tab[]{UpdateAboutTabFactory.createTab()});
        }

        protected String getTitleString() {
            return applicationContext.getApplicationName();
        }

        protected CJLogo getLogoId() {
            return new CJLogo(CJLogo.LOGICBUILDER_LOGO);
        }
    }
}
