/*
 * Extends the copy action: actionPerformed first runs the inherited copy(), and only if it reports
 * success does it snapshot the current logic block's selection, empty the selection and hand the
 * snapshot to the delete service.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.event.ActionEvent;

/**
 * Copies the selected items to the clipboard and deletes them, as one change. Nothing is deleted
 * when nothing could be copied.
 */
public class CutAction extends CopyAction {
    /**
     * Looked up once from the service director at construction; the editor interaction is passed
     * through to each delete call.
     */
    private final DeleteService deleteService;
    private final EditorInteraction editorInteraction;

    public CutAction(InternationalizationLord internationalizationLord, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector,
                     EditorInteraction editorInteraction) {
        super(internationalizationLord, controlProgramViewInfoLord, serviceDirector, "cut");
        this.deleteService = serviceDirector.getService(DeleteService.class);
        this.editorInteraction = editorInteraction;
    }

    public void actionPerformed(ActionEvent e) {
        // A false result from copy() ends the action with the selection and the page untouched.
        if (!copy())
            return;
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // The snapshot is taken before clear(), which would otherwise leave nothing to delete.
        LogicListInstance thingsToDelete = new LogicListInstance();
        logicBlock.getSelectionLord().copyTo(thingsToDelete);
        logicBlock.getSelectionLord().clear();
        deleteService.delete(controlProgramViewInfoLord.getCurrentControlProgram(), logicBlock, thingsToDelete, editorInteraction);
    }
}
