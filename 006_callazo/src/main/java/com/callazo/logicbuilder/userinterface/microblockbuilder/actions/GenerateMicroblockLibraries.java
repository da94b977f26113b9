package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Writes the definitions into microblock libraries (*.mbs). The library format holds no property pages (see LibrarianInstance) and this build has no writer of it: the action tells the user so.
 */
public class GenerateMicroblockLibraries extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public GenerateMicroblockLibraries(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo) {
        super(languageInfo, "generate-microblock-libraries", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-in-this-build", "writing microblock libraries (the libraries hold no property pages)"));
    }
}
