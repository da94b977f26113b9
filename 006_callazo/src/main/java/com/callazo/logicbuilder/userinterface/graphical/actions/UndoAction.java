/*
 * Action that undoes the last change of the program currently shown, by handing that program's own
 * undo history to UndoService.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

/**
 * Undoes the last change of the control program shown.
 */
public class UndoAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final UndoService undoService;
    private final EditorInteraction editorInteraction;

    public UndoAction(LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, UndoService undoService, EditorInteraction editorInteraction) {
        // Unlike most actions here, it supplies both a mnemonic key and an accelerator key for the
        // superclass to resolve.
        super(languageInfo, "undo", "resources/toolbar/empty.gif", "undo-mnemonic", null, "undo-accelerator");
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.undoService = undoService;
        this.editorInteraction = editorInteraction;
    }

    public void actionPerformed(ActionEvent e) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // With no program shown, a click does nothing. The undo lord comes from the program
        // itself, so each open program keeps its own history, and only the history of the shown
        // program is undone.
        if (controlProgram != null)
            undoService.undo(controlProgram.getUndoLord(), controlProgram, editorInteraction);
    }
}
