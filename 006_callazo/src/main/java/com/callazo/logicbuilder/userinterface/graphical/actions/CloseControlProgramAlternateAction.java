/*
 * A second action that closes the current control program by removing it from the view info lord.
 * It runs the same steps as CloseControlProgramAction but has its own name key and a visible close
 * icon.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

/**
 * Closes the control program shown: the button at the far right of the menu bar.
 */
public class CloseControlProgramAlternateAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;

    public CloseControlProgramAlternateAction(LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord) {
        // The "close-alternate" key and the close.gif icon set it apart from the menu's close
        // action; it has no mnemonic or accelerator.
        super(languageInfo, "close-alternate", "resources/toolbar/close.gif", null, null, null);
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    }

    public void actionPerformed(ActionEvent e) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // A program is removed only when one is current, so invoking the action with nothing open
        // does nothing.
        if (controlProgram != null)
            controlProgramViewInfoLord.removeControlProgram(controlProgram);
    }
}
