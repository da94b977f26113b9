package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Edits the order of the microblocks on the program's property page (the edit order of the logic
 * block shown, which the execution order starts from), as one change that can be undone.
 */
public class EditPropertyPageAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final EditorInteraction editorInteraction;

    public EditPropertyPageAction(JFrame parent, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, EditorInteraction editorInteraction) {
        this(parent, languageInfo, controlProgramViewInfoLord, editorInteraction, "edit-property-page");
    }

    EditPropertyPageAction(JFrame parent, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, EditorInteraction editorInteraction,
                           String nameKey) {
        super(languageInfo, nameKey, "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.editorInteraction = editorInteraction;
    }

    public void actionPerformed(ActionEvent e) {
        showEditOrder(null);
    }

    /** Shows the edit order of the logic block shown, the microblock (when one is given) selected. */
    void showEditOrder(Microblock selected) {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null)
            return;
        new MicroblockOrderDialog(parent, languageInfo, getClass().getSimpleName(), "edit-property-page", controlProgramViewInfoLord.getCurrentControlProgram(),
                logicBlock.getEditOrder(), logicBlock.getLogicList().getMicroblocks(), selected, null, null, editorInteraction).show();
    }
}
