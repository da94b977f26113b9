/*
 * A Swing action, keyed "set-well-known-property-globally" for its localized name and drawn with
 * the toolbar's empty image. When fired, its only effect is a message dialog over the parent
 * frame. The dialog text comes from the "not-in-this-build" entry of the language info, with a
 * description of the feature passed as its argument, so the wording lives in the language
 * resources rather than here.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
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
 * Sets the default of a well-known property in every definition. A definition's defaults are fixed when its library is read, and nothing changes them: the action tells the user so.
 */
public class SetWellKnownPropertyGloballyAction extends InternationalizedAbstractAction {
    /**
     * The frame that owns the message dialog, so the dialog opens over the builder's window.
     */
    private final JFrame parent;
    /**
     * Used both to look up the dialog's text and to localize the dialog itself.
     */
    private final LanguageInfo languageInfo;

    public SetWellKnownPropertyGloballyAction(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, MicroblockDefinitionEditor.SaveInteraction saveInteraction, LanguageInfo languageInfo, boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier) {
        super(languageInfo, "set-well-known-property-globally", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        // The description is handed to getText together with the key rather than shown on its own.
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-in-this-build", "setting a well-known property's default in every definition (a definition's defaults are fixed when its library is read)"));
    }
}
