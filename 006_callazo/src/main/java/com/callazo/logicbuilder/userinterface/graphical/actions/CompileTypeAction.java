/*
 * Menu action tied to one equipment classification. Its label comes from that classification's
 * display-name key. Triggering it asks CompileTypeService to set that classification on whichever
 * control program the view lord reports as current at that moment. getEquipmentClassification lets
 * callers such as the enable/disable handling find out which classification an instance stands
 * for.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

public class CompileTypeAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private CompileTypeService compileTypeService;
    private EquipmentClassification equipmentClassification;

    public CompileTypeAction(LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, CompileTypeService compileTypeService, EquipmentClassification equipmentClassification) {
        super(languageInfo, equipmentClassification.getDisplayNameKey());
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.compileTypeService = compileTypeService;
        this.equipmentClassification = equipmentClassification;
    }

    public EquipmentClassification getEquipmentClassification() {
        return equipmentClassification;
    }

    public void actionPerformed(ActionEvent e) {
        // The program is looked up on each trigger rather than stored, so the action always
        // applies to the currently active program. Whatever the lord returns, including null, is
        // passed to the service as is.
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        compileTypeService.setEquipmentClassification(controlProgram, equipmentClassification);
    }
}
