/*
 * An action that copies the selection of the current logic block through the CopyService. That
 * service is given the program, the block, its selection lord, the current language info, a basic
 * serialize error interaction and the internationalization lord. actionPerformed just calls copy.
 * copy is protected and returns whether anything was copied, so subclasses such as
 * AddSelectionToFavoritesAction reuse the same path and pass their own name key through the
 * protected constructor.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.services.CopyService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

/**
 * Copies the selected items of the logic block shown to the clipboard; microblocks whose
 * restriction level the licence doesn't support are left out.
 */
public class CopyAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    /**
     * Protected so that subclasses can read the current block and its selection themselves.
     */
    protected final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final CopyService copyService;
    private final InternationalizationLord internationalizationLord;

    /**
     * The public constructor fixes the name key to "copy".
     */
    public CopyAction(InternationalizationLord internationalizationLord, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector) {
        this(internationalizationLord, controlProgramViewInfoLord, serviceDirector, "copy");
    }

    protected CopyAction(InternationalizationLord internationalizationLord, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, String nameKey) {
        // All resource keys are derived from nameKey. "copy" gives "copy-mnemonic" and
        // "copy-accelerator", and a subclass key such as "add-selection-to-favorites" is looked up
        // as "add-selection-to-favorites-mnemonic".
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), nameKey, "resources/toolbar/empty.gif", nameKey + "-mnemonic", null, nameKey + "-accelerator");
        this.internationalizationLord = internationalizationLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        // The service is looked up once, at construction, rather than on each copy.
        this.copyService = serviceDirector.getService(CopyService.class);
    }

    public void actionPerformed(ActionEvent e) {
        copy();
    }

    /** @return true when something was copied */
    protected boolean copy() {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // When there is no block or the selection is empty, copy returns false without calling the
        // service; AddSelectionToFavoritesAction reports that case as nothing to keep.
        if (logicBlock == null || logicBlock.getSelectionLord().isEmpty())
            return false;
        // The language info and a new error interaction are created on each copy, so messages use
        // the application language current at that moment.
        return copyService.copy(controlProgramViewInfoLord.getCurrentControlProgram(), logicBlock, logicBlock.getSelectionLord(),
                internationalizationLord.getCurrentApplicationLanguageInfo(),
                new BasicSerializeErrorInteraction(internationalizationLord.getCurrentApplicationLanguageInfo()), internationalizationLord);
    }
}
