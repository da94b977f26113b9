/*
 * Menu action that, when Feature reports CustomMicroblocks as unsupported, opens a message dialog
 * over the parent window naming that feature.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Shows the logic block of the selected multiblock. It needs the licence feature CustomMicroblocks, which
 * this build never has: the action refuses.
 */
public class StepInsideMultiblockAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public StepInsideMultiblockAction(JFrame parent, LanguageInfo languageInfo) {
        // Only the step-inside-multiblock key and the icon path are given; the remaining
        // superclass constructor arguments are null.
        super(languageInfo, "step-inside-multiblock", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        // The license is checked on each click, not once in the constructor, so the outcome
        // follows whatever Feature reports at that moment; the feature's enum name is inserted
        // into the feature-not-licensed text.
        if (!Feature.CustomMicroblocks.isSupported())
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("feature-not-licensed", Feature.CustomMicroblocks.name()));
    }
}
