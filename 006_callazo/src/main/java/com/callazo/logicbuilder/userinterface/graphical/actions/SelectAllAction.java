/*
 * Swing action that replaces the selection of the current logic block with everything in that
 * block's logic list, then asks the editor to repaint. It reads the block from the view info lord
 * on each firing and keeps no state of its own.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

/**
 * Selects everything on the logic block shown.
 */
public class SelectAllAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final EditorInteraction editorInteraction;

    public SelectAllAction(LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, EditorInteraction editorInteraction) {
        super(languageInfo, "select-all", "resources/toolbar/empty.gif", "select-all-mnemonic", null, "select-all-accelerator");
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.editorInteraction = editorInteraction;
    }

    public void actionPerformed(ActionEvent e) {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // Nothing is changed when no logic block is shown.
        if (logicBlock == null)
            return;
        // Clearing first makes the selection hold just what copyTo adds from the list, with
        // nothing left from the earlier selection.
        logicBlock.getSelectionLord().clear();
        logicBlock.getLogicList().copyTo(logicBlock.getSelectionLord());
        // The editor is asked to repaint so the new selection is seen; the argument passed is
        // null.
        editorInteraction.needsRepainting(null);
    }
}
