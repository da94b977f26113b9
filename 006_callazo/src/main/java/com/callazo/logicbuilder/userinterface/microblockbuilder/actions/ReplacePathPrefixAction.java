/*
 * Rewrites property paths across the current editor's whole tree of pieces. actionPerformed
 * collects two prefixes through input dialogs and hands the editor's top-level pieces to the
 * recursive replace, which rewrites matching fields and counts them. A non-zero count marks the
 * editor modified and reruns its edit-order check before the count is shown.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PathableDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Points every field of the current page whose property path starts with a prefix the user gives
 * at the same path under another prefix (for example after a directory of the properties was
 * renamed), then checks the page again and tells how many fields were changed.
 */
public class ReplacePathPrefixAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private final LanguageInfo languageInfo;

    public ReplacePathPrefixAction(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo) {
        super(languageInfo, "replace-path-prefix", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        setEnabled(currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor() != null);
        currentMicroblockDefinitionEditorObserverable.addObserver(editor -> setEnabled(editor != null));
    }

    public void actionPerformed(ActionEvent e) {
        MicroblockDefinitionEditor editor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        if (editor == null)
            return;
        String oldPrefix = JOptionPane.showInputDialog(parent, languageInfo.getText("path-prefix-to-replace"));
        // Cancel gives null, and an empty prefix would match every path, so both end the action.
        if (oldPrefix == null || oldPrefix.length() == 0)
            return;
        // The old prefix is offered as the starting text. Cancelling, or leaving the text
        // unchanged, ends the action, since replacing a prefix with itself changes nothing yet
        // would count every match. An empty new prefix is allowed and strips the old one.
        String newPrefix = JOptionPane.showInputDialog(parent, languageInfo.getText("new-path-prefix"), oldPrefix);
        if (newPrefix == null || newPrefix.equals(oldPrefix))
            return;
        int replaced = replace(editor.getEditorDefinitionPieces(), oldPrefix, newPrefix);
        // The editor is marked modified and revalidated only when something changed, so a run with
        // no matches leaves the editor's modified state alone.
        if (replaced > 0) {
            editor.setIsModified();
            editor.validateEditOrder();
        }
        // The count is shown even when it is zero.
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("paths-replaced", replaced));
    }

    /**
     * Walks the list depth-first, including each piece's children. Example: replacing Inputs/ with
     * In/ turns Inputs/Temp into In/Temp, because substring drops the first 7 characters and the
     * attribute is kept. The match is on characters, not path segments: the prefix Inputs also
     * matches Inputs2/x.
     */
    private static int replace(List<EditorDefinitionPiece> pieces, String oldPrefix, String newPrefix) {
        int replaced = 0;
        for (EditorDefinitionPiece piece : pieces) {
            if (piece instanceof PathableDisplayedFieldPiece) {
                PathableDisplayedFieldPiece field = (PathableDisplayedFieldPiece) piece;
                Path path = field.getPropertyPath();
                // A field with no path is skipped, but its children are still visited below.
                if (path != null && path.getPath().startsWith(oldPrefix)) {
                    field.correctPropertyPath(new PathInstance(newPrefix + path.getPath().substring(oldPrefix.length()), path.getAttribute()));
                    replaced++;
                }
            }
            // Children are visited for every piece, pathable or not, and whether or not it
            // matched.
            replaced += replace(piece.getChildPieces(), oldPrefix, newPrefix);
        }
        return replaced;
    }
}
