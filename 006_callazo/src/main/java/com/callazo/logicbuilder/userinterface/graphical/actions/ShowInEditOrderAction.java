/*
 * Swing action that opens the edit order of the current logic block on the one selected
 * microblock. The dialog work is inherited from EditPropertyPageAction through showEditOrder, and
 * this class only chooses the microblock.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Shows the selected microblock in the edit order of the logic block shown, where it may be moved.
 */
public class ShowInEditOrderAction extends EditPropertyPageAction {
    /**
     * The superclass receives the same lord. A separate reference is kept here so actionPerformed
     * can read the current block.
     */
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;

    public ShowInEditOrderAction(JFrame parent, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, EditorInteraction editorInteraction) {
        super(parent, languageInfo, controlProgramViewInfoLord, editorInteraction, "show-in-edit-order");
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    }

    public void actionPerformed(ActionEvent e) {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // Only a selection of exactly one microblock is shown. With none or several selected,
        // nothing happens.
        if (logicBlock != null && logicBlock.getSelectionLord().getMicroblocks().size() == 1)
            showEditOrder(logicBlock.getSelectionLord().getMicroblocks().get(0));
    }
}
