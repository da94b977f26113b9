/*
 * Action that unlocks the shown control program through LockedControlProgramService. It has three
 * outcomes. With no program shown, or with a program that is not locked from the user, it returns
 * silently. If the program's marker fails the Manager.isOwner check, it shows a refusal dialog.
 * Only when that check passes is the lock state changed.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Unlocks the locked control program shown for editing; only its owner may (see
 * Manager.isOwner), anyone else is refused.
 */
public class UnlockControlProgramAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final LockedControlProgramService lockedControlProgramService;

    public UnlockControlProgramAction(JFrame parent, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector) {
        super(languageInfo, "unlock", "resources/toolbar/empty.gif", "unlock-mnemonic", null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        // The service is looked up once at construction and reused for every click.
        this.lockedControlProgramService = serviceDirector.getService(LockedControlProgramService.class);
    }

    public void actionPerformed(ActionEvent e) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // Returning early means a click on an unlocked program neither shows a dialog nor calls
        // the service.
        if (controlProgram == null || !controlProgram.isLockedFromUser())
            return;
        // Ownership is decided from the program's marker, and it is checked before the service is
        // called, so a refused user never reaches changeLockState.
        if (!Manager.isOwner(controlProgram.getMarker())) {
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("unlock-refused-not-owner"));
            return;
        }
        // Passing false asks the service for the unlocked state.
        lockedControlProgramService.changeLockState(controlProgram, false);
    }
}
