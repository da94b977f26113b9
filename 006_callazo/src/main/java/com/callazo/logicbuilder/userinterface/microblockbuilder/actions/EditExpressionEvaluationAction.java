package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Edits the conditions under which the pieces picked on the current page are shown. The pieces are picked in the builder's page view, which this build has not: the action tells the user so.
 */
public class EditExpressionEvaluationAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public EditExpressionEvaluationAction(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo) {
        super(languageInfo, "edit-expression-evaluation", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-in-this-build", "editing the conditions of the pieces picked on a page (the builder's page view)"));
    }
}
