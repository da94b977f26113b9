/*
 * Closing is done by disposing the application's frame; no save or confirmation step happens here.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.Application;

import java.awt.event.ActionEvent;

/**
 * Ends the program: closes its window.
 */
public class ExitApplicationAction extends InternationalizedAbstractAction {
    private final Application application;

    public ExitApplicationAction(LanguageInfo languageInfo, Application application) {
        super(languageInfo, "exit", "resources/toolbar/empty.gif", "exit-mnemonic", null, null);
        this.application = application;
    }

    /**
     * dispose() releases the frame's native resources; under standard AWT rules the JVM can then
     * end once no displayable window or other non-daemon thread remains.
     */
    public void actionPerformed(ActionEvent e) {
        application.getFrame().dispose();
    }
}
