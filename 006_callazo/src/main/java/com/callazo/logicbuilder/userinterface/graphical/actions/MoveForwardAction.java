/*
 * Swing action that moves the figures selected in the current logic block one place forward in
 * that block's logic list. It does this through the reorder figure service, which the constructor
 * fetches once from the service director. On each firing it asks the view info lord for the
 * current program and block, so it follows whichever block is shown. It hands the service the
 * program's undo lord, the block's list, its selected figures, the program and the editor
 * interaction.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.ReorderFigureService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

/**
 * Moves the selected figures one place forward.
 */
public class MoveForwardAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final ReorderFigureService reorderFigureService;
    private final EditorInteraction editorInteraction;

    public MoveForwardAction(LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, EditorInteraction editorInteraction) {
        super(languageInfo, "move-forward", "resources/toolbar/empty.gif", "move-forward-mnemonic", null, null);
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        // The service is taken from the director when the action is built, not on each firing, so
        // it must be registered by then.
        this.reorderFigureService = serviceDirector.getService(ReorderFigureService.class);
        this.editorInteraction = editorInteraction;
    }

    public void actionPerformed(ActionEvent e) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // Nothing happens when no block is shown or the selection has no figures, so moveForward
        // is called only with a non-empty selection.
        if (logicBlock != null && !logicBlock.getSelectionLord().getFigures().isEmpty())
            reorderFigureService.moveForward(controlProgram.getUndoLord(), logicBlock.getLogicList(), logicBlock.getSelectionLord().getFigures(), controlProgram, editorInteraction);
    }
}
