package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Saves the page of the current editor into its definition. The libraries (*.mbs) hold no property
 * pages (see LibrarianInstance), so the page is not written to a file: the user is told so, and
 * the page stays with the definition while the program runs.
 */
public class SaveMicroblockDefinitionAction extends InternationalizedAbstractAction implements MicroblockDefinitionEditor.SaveInteraction {
    private final JFrame parent;
    private final CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private final LanguageInfo languageInfo;

    public SaveMicroblockDefinitionAction(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                          LanguageInfo languageInfo) {
        super(languageInfo, "save-microblock-definition", "resources/toolbar/empty.gif", "save-mnemonic", null, "save-accelerator");
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        setEnabled(currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor() != null);
        currentMicroblockDefinitionEditorObserverable.addObserver(editor -> setEnabled(editor != null));
    }

    public void actionPerformed(ActionEvent e) {
        save();
    }

    /** @return false when there is no current editor or the save was refused */
    public boolean save() {
        MicroblockDefinitionEditor editor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        return editor != null && editor.save(this);
    }

    public boolean saveDefinition(MicroblockDefinition definition) {
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-in-this-build",
                "writing " + definition.getDefinitionName() + " to its library (the libraries hold no property pages); its page is kept while the program runs"));
        return true;
    }
}
