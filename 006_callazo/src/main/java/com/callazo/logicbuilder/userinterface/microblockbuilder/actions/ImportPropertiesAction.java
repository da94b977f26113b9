/*
 * Replaces the current definition with a rebuilt copy that carries another file's default
 * properties. actionPerformed refuses while the editor has unsaved changes, then asks for a file.
 * importProperties reads the file through the editor's librarian, rebuilds the definition from the
 * current one's fields and registers the result with that librarian. It then installs a new editor
 * of the result in the shared observable that the other actions read.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * Gives the current definition the property tree of a definition file the user picks (a definition
 * of a library, see LibrarianInstance): the definition is made again with those properties, its
 * saved page and the rest of it unchanged, takes its place in the library, and an editor of it
 * becomes the current one. A page with unsaved changes must be saved first.
 */
public class ImportPropertiesAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private final LanguageInfo languageInfo;

    public ImportPropertiesAction(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo) {
        super(languageInfo, "import-properties", "resources/toolbar/empty.gif", null, null, null);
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
        // The replacement is built from the definition itself, and saving is what puts the page
        // into the definition. So an editor with unsaved changes is turned away before any file is
        // chosen.
        if (editor.isModified()) {
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("save-definition-first"));
            return;
        }
        // A new chooser is made on each trigger. Any answer other than approval, such as cancel or
        // close, ends the action.
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
            importProperties(editor, chooser.getSelectedFile());
    }

    private void importProperties(MicroblockDefinitionEditor editor, File file) {
        Librarian librarian = editor.getLibrarian();
        MicroblockDefinition imported = null;
        // The file's path is passed along with the stream, and try-with-resources closes the
        // stream whether or not the read succeeds.
        try (InputStream inputStream = new FileInputStream(file)) {
            imported = librarian.instantiateMicroblockDefinition(inputStream, file.getPath(), new HashMap<>());
        } catch (IOException e) {
            // told below
        }
        // A read error leaves imported null, which fails this instanceof test just as a definition
        // of another class does, so one message covers both cases.
        if (!(imported instanceof MicroblockDefinitionInstance)) {
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-a-definition-file", file.getName()));
            return;
        }
        MicroblockDefinitionDisplayedFieldEditor page = editor.getMicroblockDefinitionDisplayedFieldEditor();
        // If the page's definition is of another class, this cast throws ClassCastException before
        // anything has been changed.
        MicroblockDefinitionInstance definition = (MicroblockDefinitionInstance) page.getDefinition();
        // Only the property tree comes from the imported file, wrapped in a new Property over its
        // default properties. Names, image key, compiled data, flags, restriction level,
        // comparable properties and equipment classifications are copied from the current
        // definition; the remaining arguments are null or false.
        MicroblockDefinition replacement = definition.createMicroblockDefinition(definition.getDefinitionName(), definition.getDisplayNameResourceKey(),
                new Property(((MicroblockDefinitionInstance) imported).getDefaultProperties()), null, null, definition.getMenuImageResourceKey(),
                definition.getWellKnownProperties(), null, definition.getCompiledDefinition(), null, definition.getMicroblockDefinitionFlags(),
                definition.getCompiledProperties(), null, null, null, false, null, null, null, null, definition.getDefaultReferenceName(),
                definition.getRestrictionLevel(), null, definition.getComparableProperties(), definition.getAllowedEquipmentClassifications(),
                definition.getDisallowedEquipmentClassifications());
        ((MicroblockDefinitionInstance) replacement).setEditorDefinitionPieces(definition.getEditorDefinitionPieces());
        // Registering the replacement lets actions that search getAllMicroblocks for the current
        // definition, such as next and previous, find it.
        librarian.addDefinitionManually(replacement);
        // The new editor keeps the old one's validation options, advanced mode, help viewer, help
        // ID list and value set, so only the definition differs.
        currentMicroblockDefinitionEditorObserverable.setCurrentMicroblockDefinitionEditor(new MicroblockDefinitionEditor(replacement, librarian,
                editor.getValidationOptions(), page.isAdvancedMode(), editor.getFrameParentHTMLViewer(), page.getAllHelpIDs(), page.getValueSetIdentifier()));
    }
}
