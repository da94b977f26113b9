/*
 * Steps backward through the librarian's definition list from the definition the current editor
 * shows. It finds that definition with indexOf, so it needs the list to hold an object equal to
 * it. It builds the new editor with PAGE_AND_HELP validation and the settings fixed at
 * construction. The result goes into the shared current-editor observable, which also drives this
 * action's enabled state.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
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

/**
 * Makes an editor of the previous definition of the library (in the library's order) the current one;
 * nothing happens past the first one.
 */
public class SelectPreviousDefinitionAction extends InternationalizedAbstractAction {
    private final Librarian librarian;
    private final CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private final boolean isAdvancedMode;
    private final FrameParentHTMLViewer frameParentHTMLViewer;
    private final List<String> allHelpIDs;
    private final ValueSetIdentifier defaultValueSetIdentifier;

    public SelectPreviousDefinitionAction(JFrame parent, Librarian librarian,
                                     CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                     LanguageInfo languageInfo, boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer,
                                     List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier) {
        super(languageInfo, "select-previous-definition", "resources/toolbar/empty.gif", null, null, "select-previous-definition-accelerator");
        this.librarian = librarian;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.isAdvancedMode = isAdvancedMode;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.allHelpIDs = allHelpIDs;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
        // Enabled only while some editor is current; the observer keeps the state in step with
        // later changes.
        setEnabled(currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor() != null);
        currentMicroblockDefinitionEditorObserverable.addObserver(editor -> setEnabled(editor != null));
    }

    public void actionPerformed(ActionEvent e) {
        MicroblockDefinitionEditor editor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        if (editor == null)
            return;
        // The list is read again on each trigger rather than kept, so the order used is the
        // librarian's order at that moment.
        List<MicroblockDefinition> definitions = librarian.getAllMicroblocks();
        // Example with three definitions: the third (index 2) gives 1, and the first gives -1,
        // which the check below turns away. A definition missing from the list gives -1 - 1 = -2
        // and is turned away the same way.
        int index = definitions.indexOf(editor.getMicroblockDefinitionDisplayedFieldEditor().getDefinition()) - 1;
        if (index < 0 || index >= definitions.size())
            return;
        // Validation is always PAGE_AND_HELP here, whatever the previous editor used, and the
        // other settings are those fixed at construction.
        currentMicroblockDefinitionEditorObserverable.setCurrentMicroblockDefinitionEditor(new MicroblockDefinitionEditor(definitions.get(index), librarian,
                MicroblockDefinitionEditorService.ValidationOptions.PAGE_AND_HELP, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
    }
}
