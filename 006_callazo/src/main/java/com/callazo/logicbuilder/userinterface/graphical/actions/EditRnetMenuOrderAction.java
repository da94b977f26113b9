/*
 * Reads the current control program, builds a check box from its show-first-value flag, and opens
 * a MicroblockOrderDialog on the program's RNet menu order and the microblocks of its top logic
 * block. The dialog gets the check box together with an OptionSetter bound to the same program, so
 * the dialog handles both reading and writing the flag.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

/**
 * Edits the order of the program's RNet menu, and whether a sensor shows its first value for 10
 * seconds, as one change that can be undone.
 */
public class EditRnetMenuOrderAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final EditorInteraction editorInteraction;

    public EditRnetMenuOrderAction(JFrame parent, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, EditorInteraction editorInteraction) {
        super(languageInfo, "edit-rnet-menu-order", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.editorInteraction = editorInteraction;
    }

    public void actionPerformed(ActionEvent e) {
        final ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // With no program shown there is nothing to order, and no dialog opens.
        if (controlProgram == null)
            return;
        // The box starts from the program's current flag value, not from a stored preference.
        JCheckBox showFirstValue = new JCheckBox(languageInfo.getText("show-first-value-for-10-seconds"), controlProgram.showFirstValueOnSensorFor10Seconds());
        showFirstValue.setName("show-first-value");
        // The microblocks come from controlProgram.getLogicBlock(), not from the logic block
        // currently shown, and no microblock is preselected (the null).
        new MicroblockOrderDialog(parent, languageInfo, getClass().getSimpleName(), "edit-rnet-menu-order", controlProgram, controlProgram.getRnetMenuOrder(),
                controlProgram.getLogicBlock().getLogicList().getMicroblocks(), null, showFirstValue, new MicroblockOrderDialog.OptionSetter() {
                    // The getter and setter read and write the captured program directly, which is
                    // why controlProgram is declared final.
                    public boolean get() {
                        return controlProgram.showFirstValueOnSensorFor10Seconds();
                    }

                    public void set(boolean value) {
                        controlProgram.setShowFirstValueOnSensorFor10Seconds(value);
                    }
                }, editorInteraction).show();
    }
}
