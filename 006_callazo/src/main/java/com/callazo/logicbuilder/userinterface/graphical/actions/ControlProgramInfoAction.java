/*
 * A menu action that shows a message dialog describing the current control program.
 * actionPerformed returns at once when no program is current. Otherwise describe builds the text
 * from the program's file, equipment classification and creator, and from the item counts of its
 * logic block's logic list. Each label in that text is looked up in the language info. describe
 * has package visibility, so the text can be built without opening a dialog.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Tells what the control program shown is: its file, classification, maker and size.
 */
public class ControlProgramInfoAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;
    /**
     * Gives the program to describe, read each time the action fires.
     */
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;

    public ControlProgramInfoAction(JFrame parent, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord) {
        super(languageInfo, "control-program-info", "resources/toolbar/empty.gif", "control-program-info-mnemonic", null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    }

    public void actionPerformed(ActionEvent e) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // Without this return, describe would dereference a null program.
        if (controlProgram == null)
            return;
        GenericMessageDialog.displayMessage(parent, languageInfo, describe(controlProgram));
    }

    /** The program's file, classification, maker and numbers of items, one to a line. */
    String describe(ControlProgram controlProgram) {
        // The microblock, wire and label counts all come from this one logic list.
        LogicList page = controlProgram.getLogicBlock().getLogicList();
        // A program with no file or no classification shows "-" in that place. For example, an
        // unsaved program with 3 microblocks, 2 wires and no labels gives "-" on the file line and
        // a last line of the form "<microblocks>: 3, <wires>: 2, <labels>: 0", with the labels in
        // the current language.
        return languageInfo.getText("file") + ": " + (controlProgram.getFile() == null ? "-" : controlProgram.getFile().getPath()) + "\n"
                + languageInfo.getText("equipment-classification") + ": "
                + (controlProgram.getEquipmentClassification() == null ? "-" : languageInfo.getText(controlProgram.getEquipmentClassification().getDisplayNameKey())) + "\n"
                + languageInfo.getText("created-by") + ": " + controlProgram.getCreatedBy() + "\n"
                + languageInfo.getText("microblocks") + ": " + page.getMicroblocks().size() + ", "
                + languageInfo.getText("wires") + ": " + page.getWires().size() + ", "
                + languageInfo.getText("labels") + ": " + page.getLabels().size();
    }
}
