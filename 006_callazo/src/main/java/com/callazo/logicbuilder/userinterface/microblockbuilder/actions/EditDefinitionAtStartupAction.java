/*
 * Opens the definition picker at startup, but only when nothing is being edited yet.
 * actionPerformed checks the shared holder of the current editor. If it holds no editor, the
 * select action runs with the same event; otherwise nothing happens, so an editor already made
 * current is left in place.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Run when the builder starts: while no definition is being edited, the user picks one through the
 * select action.
 */
public class EditDefinitionAtStartupAction extends InternationalizedAbstractAction {
    private final SelectMicroblockDefinitionAction selectMicroblockDefinitionAction;
    private final CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;

    public EditDefinitionAtStartupAction(JFrame parent, SelectMicroblockDefinitionAction selectMicroblockDefinitionAction, Librarian librarian,
                                         CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                         LanguageInfo languageInfo, boolean isAdvancedMode) {
        super(languageInfo, "edit-definition-at-startup");
        this.selectMicroblockDefinitionAction = selectMicroblockDefinitionAction;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
    }

    public void actionPerformed(ActionEvent e) {
        // Checking first means that running this action again, or after the user has picked a
        // definition, does not ask again while an editor is current.
        if (currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor() == null)
            selectMicroblockDefinitionAction.actionPerformed(e);
    }
}
