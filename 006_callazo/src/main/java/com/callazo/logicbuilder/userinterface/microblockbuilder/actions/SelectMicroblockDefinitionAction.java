/*
 * Offers the librarian's definitions in a choice dialog and builds a new editor for the one
 * picked. The mode, help viewer, help ID list and value set fixed at construction are reused for
 * every editor it makes. The result is installed through the shared current-editor observable that
 * the other actions watch. No setEnabled call is made, so the action stays enabled even with no
 * current editor.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Lets the user pick one of the library's microblock definitions and makes an editor of it (its
 * page and help checked) the current one.
 */
public class SelectMicroblockDefinitionAction extends InternationalizedAbstractAction implements MicroblockDefinitionEditorService.EditDefinitionInteraction {
    private final JFrame parent;
    private final Librarian librarian;
    private final CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private final LanguageInfo languageInfo;
    /**
     * Settings copied into every editor this action makes, fixed for the action's lifetime.
     */
    private final boolean isAdvancedMode;
    private final FrameParentHTMLViewer frameParentHTMLViewer;
    private final List<String> allHelpIDs;
    private final ValueSetIdentifier defaultValueSetIdentifier;

    public SelectMicroblockDefinitionAction(JFrame parent, Librarian librarian,
                                            CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                            LanguageInfo languageInfo, boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer,
                                            List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier) {
        super(languageInfo, "select-microblock-definition", "resources/toolbar/empty.gif", "select-microblock-definition-mnemonic", null,
                "select-microblock-definition-accelerator");
        this.parent = parent;
        this.librarian = librarian;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.isAdvancedMode = isAdvancedMode;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.allHelpIDs = allHelpIDs;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
    }

    public void actionPerformed(ActionEvent e) {
        List<MicroblockDefinition> definitions = librarian.getAllMicroblocks();
        // An empty library gets a message instead of a dialog with nothing to choose.
        if (definitions.isEmpty()) {
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("no-microblock-definitions"));
            return;
        }
        MicroblockDefinitionEditor current = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        // The dialog preselects the definition being edited, or the first one when no editor is
        // current. Confirming straight away therefore picks the same definition again, and a new
        // editor is still built for it.
        Object initial = current == null ? definitions.get(0) : current.getMicroblockDefinitionDisplayedFieldEditor().getDefinition();
        Object chosen = JOptionPane.showInputDialog(parent, languageInfo.getText("select-microblock-definition"), languageInfo.getText("select-microblock-definition"),
                JOptionPane.QUESTION_MESSAGE, null, definitions.toArray(), initial);
        // Null means the dialog was cancelled. Otherwise the choice is one of the array's
        // elements, all of them MicroblockDefinition, so the cast holds.
        if (chosen != null)
            selectDefinition((MicroblockDefinition) chosen);
    }

    /** Makes an editor of the definition current. */
    public void selectDefinition(MicroblockDefinition definition) {
        // Every editor made here uses PAGE_AND_HELP validation, whatever the editor being replaced
        // used.
        makeEditorCurrent(new MicroblockDefinitionEditor(definition, librarian, MicroblockDefinitionEditorService.ValidationOptions.PAGE_AND_HELP,
                isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
    }

    /**
     * Installing goes through the observable, so every action watching it follows the new editor.
     */
    public void makeEditorCurrent(MicroblockDefinitionEditor editor) {
        currentMicroblockDefinitionEditorObserverable.setCurrentMicroblockDefinitionEditor(editor);
    }
}
