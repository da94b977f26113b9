/*
 * Lets the user type a property path and reports whether the current microblock definition's
 * editor accepts it. The action is enabled only while the observable holds an editor: the
 * constructor sets the starting state, and an observer registered there follows later changes.
 * When fired, the typed text is split into a path and an attribute, wrapped in a PathInstance and
 * checked with the editor's isValidPath. The result is shown as a localized found or not-found
 * message that carries the typed text.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Tells whether the current definition has the property a path names, such as
 * {@code DIR[@reference-name='alarm']/REAL[@reference-name='high_limit']@value} (the attribute after
 * the last '@' outside the brackets; "value" when none is given).
 */
public class TestPathAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private final LanguageInfo languageInfo;

    public TestPathAction(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo) {
        super(languageInfo, "test-path", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        // Sets the starting state; the observer added next only reacts to later changes of the
        // current editor.
        setEnabled(currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor() != null);
        currentMicroblockDefinitionEditorObserverable.addObserver(editor -> setEnabled(editor != null));
    }

    public void actionPerformed(ActionEvent e) {
        MicroblockDefinitionEditor editor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();
        // With no editor the prompt is never shown and text stays null, so the method returns at
        // once; a canceled prompt also gives null, and so does blank input after the check below.
        String text = editor == null ? null : JOptionPane.showInputDialog(parent, languageInfo.getText("test-path"));
        if (text == null || text.trim().length() == 0)
            return;
        // Trimmed so that surrounding spaces end up in neither the path nor the attribute.
        text = text.trim();
        int at = text.lastIndexOf('@');
        // An '@' counts as the attribute separator only when it comes after the last ']', so the
        // '@reference-name' inside brackets stays part of the path. For
        // DIR[@reference-name='alarm']/REAL[@reference-name='high_limit']@value the last '@'
        // follows the last ']', giving the path before it and the attribute "value". Without the
        // trailing @value, the last '@' lies inside brackets and the attribute defaults to
        // "value". With no '@' at all the index is -1, which is never greater than
        // lastIndexOf(']') (at least -1), so the default applies.
        PathInstance path = at > text.lastIndexOf(']') ? new PathInstance(text.substring(0, at), text.substring(at + 1)) : new PathInstance(text, "value");
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText(editor.isValidPath(path) ? "path-found" : "path-not-found", text));
    }
}
