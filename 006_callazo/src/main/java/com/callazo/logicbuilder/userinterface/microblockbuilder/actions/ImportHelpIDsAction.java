/*
 * Copies help IDs into the current editor's page from a definition the user picks among all of the
 * librarian's microblocks. The action follows the shared current-editor observable: it is enabled
 * only while an editor is current. Each trigger reads the editor again, shows a choice of
 * definitions and hands the choice to the page editor, which reports whether anything changed.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Gives the pieces of the current page the help IDs of the equivalent pieces of another definition
 * the user picks (its saved page).
 */
public class ImportHelpIDsAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final Librarian librarian;
    private final CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private final LanguageInfo languageInfo;

    public ImportHelpIDsAction(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                               LanguageInfo languageInfo, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs,
                               ValueSetIdentifier defaultValueSetIdentifier) {
        super(languageInfo, "import-help-ids", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.librarian = librarian;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        // The initial state comes from whatever editor is current now, and the observer keeps it
        // in step with later changes of the current editor.
        setEnabled(currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor() != null);
        currentMicroblockDefinitionEditorObserverable.addObserver(editor -> setEnabled(editor != null));
    }

    public void actionPerformed(ActionEvent e) {
        MicroblockDefinitionEditor editor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        // A trigger that arrives with no current editor ends here, and nothing is shown.
        if (editor == null)
            return;
        // The choice dialog lists the librarian's definitions with none preselected, and
        // cancelling it returns null.
        Object source = JOptionPane.showInputDialog(parent, languageInfo.getText("import-help-ids"), languageInfo.getText("import-help-ids"),
                JOptionPane.QUESTION_MESSAGE, null, librarian.getAllMicroblocks().toArray(), null);
        // A false result from copyHelpIDsFrom is reported as nothing changed. A cancelled choice
        // (null) skips both the copy and the message.
        if (source != null && !editor.getMicroblockDefinitionDisplayedFieldEditor().copyHelpIDsFrom((MicroblockDefinition) source))
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("nothing-changed"));
    }
}
