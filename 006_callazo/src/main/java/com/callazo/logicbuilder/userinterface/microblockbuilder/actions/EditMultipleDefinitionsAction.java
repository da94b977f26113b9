/*
 * Action for editing the pages of several definitions at once. When used, it only shows a message
 * dialog over the parent frame and changes no definition. Its label and the empty toolbar icon
 * come through the superclass constructor under the key "edit-multiple-definitions".
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.util.List;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Edits the pages of several definitions at once. That is done in the builder's page view, which this build has not: the action tells the user so.
 */
public class EditMultipleDefinitionsAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public EditMultipleDefinitionsAction(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo, boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier) {
        super(languageInfo, "edit-multiple-definitions", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        // The message is the language text under "not-in-this-build" with the feature's
        // description passed as its argument. The surrounding wording therefore comes from the
        // language resources, while the description is the same literal text in every language.
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-in-this-build", "editing several definitions' pages at once (the builder's page view)"));
    }
}
