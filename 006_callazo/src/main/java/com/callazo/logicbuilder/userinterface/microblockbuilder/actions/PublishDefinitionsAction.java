/*
 * Relies on the save action passed in reading the same current-editor observable, so both act on
 * one editor. Unlike the actions that watch the observable, it stays enabled with no editor and
 * then goes straight to the message.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Publishes the definitions: the current one's unsaved page is saved first (through the save
 * action). The libraries hold no property pages and this build writes none, so publishing stops
 * there and the user is told so.
 */
public class PublishDefinitionsAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private final SaveMicroblockDefinitionAction saveMicroblockDefinitionAction;
    private final LanguageInfo languageInfo;

    public PublishDefinitionsAction(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                    SaveMicroblockDefinitionAction saveMicroblockDefinitionAction, LanguageInfo languageInfo) {
        super(languageInfo, "publish-definitions", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.saveMicroblockDefinitionAction = saveMicroblockDefinitionAction;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        MicroblockDefinitionEditor editor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        // The && chain calls save() only for a current, modified editor. A false result means
        // there was no editor to save or the save was refused, and it ends the action without the
        // message below.
        if (editor != null && editor.isModified() && !saveMicroblockDefinitionAction.save())
            return;
        // Reached with no editor, with an unmodified one, or after a successful save.
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-in-this-build", "publishing microblock libraries (the libraries hold no property pages)"));
    }
}
