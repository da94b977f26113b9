/*
 * Deletes what is selected in the logic block the view shows. The selection is copied into a fresh
 * list and then cleared, and the list goes with the current control program to the delete service,
 * which was looked up at construction.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

/**
 * Deletes the selected items of the logic block shown, as one change.
 */
public class DeleteAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final DeleteService deleteService;
    private final EditorInteraction editorInteraction;

    public DeleteAction(LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, EditorInteraction editorInteraction) {
        super(languageInfo, "delete", "resources/toolbar/empty.gif", "delete-mnemonic", null, "delete-accelerator");
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.deleteService = serviceDirector.getService(DeleteService.class);
        this.editorInteraction = editorInteraction;
    }

    public void actionPerformed(ActionEvent e) {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // If no logic block is shown, or the selection is empty, the method returns before any
        // list is built, so the delete service is never called with nothing to delete.
        if (logicBlock == null || logicBlock.getSelectionLord().size() == 0)
            return;
        // the deleted items leave the selection before they leave the page
        LogicListInstance thingsToDelete = new LogicListInstance();
        // copyTo fills the new list while the selection still holds the items; after clear() the
        // list is the only record of what to delete.
        logicBlock.getSelectionLord().copyTo(thingsToDelete);
        logicBlock.getSelectionLord().clear();
        // The current control program is read here, after the selection was cleared, and the
        // shared editor interaction goes along with it.
        deleteService.delete(controlProgramViewInfoLord.getCurrentControlProgram(), logicBlock, thingsToDelete, editorInteraction);
    }
}
