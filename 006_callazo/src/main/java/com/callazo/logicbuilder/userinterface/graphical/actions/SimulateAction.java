package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Simulates the control program shown. This build has no simulator: the action tells the user so.
 */
public class SimulateAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public SimulateAction(JFrame parent, LanguageInfo languageInfo) {
        this(parent, languageInfo, "simulate");
    }

    SimulateAction(JFrame parent, LanguageInfo languageInfo, String nameKey) {
        super(languageInfo, nameKey, "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-in-this-build", "the simulator"));
    }

    /**
     * The simulate button of the tool bar: it may be pressed while the program has mistakes, to
     * see them in the simulator.
     */
    public static class SimulateOnToolbarAction extends SimulateAction {
        public SimulateOnToolbarAction(JFrame parent, LanguageInfo languageInfo) {
            super(parent, languageInfo, "simulate-toolbar");
        }
    }
}
