/*
 * Runs a page-and-help validation over the librarian's microblock definitions and shows the
 * outcome in one message dialog. The work is handed to
 * MicroblockDefinitionEditorService.visitAllMicroblockDefinitions together with the select action,
 * the mode flag, the HTML viewer, the known help IDs and the default value set. The service calls
 * back into an anonymous visitor. That visitor never cancels, ignores progress and accepts each
 * definition offered. It appends a line to a shared report for each definition whose editor's
 * error level is not NONE and for each error the service reports. An empty report is replaced by
 * the localized no-errors text.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;

/**
 * Checks the page and help IDs of every definition of the library, each made current in turn
 * through the select action, and lists those with errors (and those whose editor can't be made).
 */
public class ValidateAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final Librarian librarian;
    private final LanguageInfo languageInfo;
    /**
     * Handed straight to the service for the run; this action makes no call on it itself.
     */
    private final SelectMicroblockDefinitionAction selectMicroblockDefinitionAction;
    private final boolean isAdvancedMode;
    private final FrameParentHTMLViewer frameParentHTMLViewer;
    private final List<String> allHelpIDs;
    private final ValueSetIdentifier defaultValueSetIdentifier;

    public ValidateAction(JFrame parent, Librarian librarian, LanguageInfo languageInfo, SelectMicroblockDefinitionAction selectMicroblockDefinitionAction,
                          boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs,
                          ValueSetIdentifier defaultValueSetIdentifier) {
        super(languageInfo, "validate", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.librarian = librarian;
        this.languageInfo = languageInfo;
        this.selectMicroblockDefinitionAction = selectMicroblockDefinitionAction;
        this.isAdvancedMode = isAdvancedMode;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.allHelpIDs = allHelpIDs;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
    }

    public void actionPerformed(ActionEvent e) {
        // Final so the anonymous visitor can append to it; lines from both callbacks land here in
        // the order the service makes them.
        final StringBuilder report = new StringBuilder();
        MicroblockDefinitionEditorService.visitAllMicroblockDefinitions(selectMicroblockDefinitionAction, librarian,
                MicroblockDefinitionEditorService.ValidationOptions.PAGE_AND_HELP, isAdvancedMode, frameParentHTMLViewer,
                new MicroblockDefinitionEditorService.MicroblockDefinitionsVisitor() {
                    public boolean hasCanceled() {
                        // Always false, so nothing on this side stops the run before the service
                        // ends it.
                        return false;
                    }

                    // Progress is dropped; nothing is shown until the whole run has returned.
                    public void reportProgress(MicroblockDefinition definition, int percentageComplete) {
                    }

                    public boolean shouldVisitMicroblockDefinition(MicroblockDefinition microblockDefinition) {
                        return true;
                    }

                    public void visitDefinition(MicroblockDefinition microblockDefinition, MicroblockDefinitionEditor editor) {
                        // The level's enum name is looked up as a language key, so a line reads as
                        // the definition name, a colon and the localized level, for example
                        // "m$add: " followed by that text.
                        if (editor.getErrorLevel() != ErrorLevel.NONE)
                            report.append(microblockDefinition.getDefinitionName()).append(": ").append(languageInfo.getText(editor.getErrorLevel().name())).append('\n');
                    }

                    public void reportError(String error) {
                        // Service errors go in as they come, with no definition name in front.
                        report.append(error).append('\n');
                    }
                }, allHelpIDs, defaultValueSetIdentifier);
        // Any finding adds a line, so an empty report alone means no errors were found.
        GenericMessageDialog.displayMessage(parent, languageInfo, report.length() == 0 ? languageInfo.getText("no-errors-found") : report.toString());
    }
}
