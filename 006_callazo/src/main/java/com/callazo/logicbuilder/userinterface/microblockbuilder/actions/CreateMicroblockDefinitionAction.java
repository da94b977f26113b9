/*
 * Creates a new microblock definition from a name the user types and opens it for editing.
 * actionPerformed asks for the name and refuses a blank or already-used one. It then builds the
 * definition's XML in memory with JDOM and has the librarian parse it as it would a definition
 * stream. The definition is added to the library, and a new editor on it is made current, which
 * notifies the builder's observers. Only after that is the import action run, with the same event.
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
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Makes a new definition of the name the user gives ("m$" and the name), without properties,
 * read by the library as a definition of its own format is; it joins the library, an editor of it
 * becomes the current one, and its properties are imported through the import action.
 */
public class CreateMicroblockDefinitionAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final Librarian librarian;
    private final CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private final LanguageInfo languageInfo;
    private final ImportPropertiesAction importPropertiesAction;
    private final boolean isAdvancedMode;
    private final FrameParentHTMLViewer frameParentHTMLViewer;
    private final List<String> allHelpIDs;
    private final ValueSetIdentifier defaultValueSetIdentifier;

    public CreateMicroblockDefinitionAction(JFrame parent, Librarian librarian,
                                            CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                            LanguageInfo languageInfo, ImportPropertiesAction importPropertiesAction, boolean isAdvancedMode,
                                            FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs,
                                            ValueSetIdentifier defaultValueSetIdentifier) {
        super(languageInfo, "create-microblock-definition", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.librarian = librarian;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.importPropertiesAction = importPropertiesAction;
        this.isAdvancedMode = isAdvancedMode;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.allHelpIDs = allHelpIDs;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
    }

    public void actionPerformed(ActionEvent e) {
        // Cancel returns null and a blank entry is refused below; both leave the library
        // unchanged.
        String name = JOptionPane.showInputDialog(parent, languageInfo.getText("create-microblock-definition"));
        if (name == null || name.trim().length() == 0)
            return;
        // Surrounding spaces are dropped, so "  adder " and "adder" both name the definition
        // m$adder.
        name = name.trim();
        // The lookup uses the full prefixed name, the one the definition gets below. A clash stops
        // the action with a message naming that prefixed name.
        if (librarian.getDefinition("m$" + name) != null) {
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("definition-exists", "m$" + name));
            return;
        }
        // For the name adder the document is <microblock-definition name="m$adder"
        // reference-name-prefix="adder"><properties/></microblock-definition>. The reference
        // prefix is the bare name, without m$.
        Element root = new Element("microblock-definition").setAttribute("name", "m$" + name).setAttribute("reference-name-prefix", name);
        root.addContent(new Element("properties"));
        String path = "m$" + name + ".xml";
        // The document is serialised and encoded as UTF-8 bytes so the librarian reads it through
        // its stream-based instantiation. m$adder.xml is passed as the path, and the map passed is
        // new and empty.
        MicroblockDefinition definition = librarian.instantiateMicroblockDefinition(
                new ByteArrayInputStream(new XMLOutputter().outputString(new Document(root)).getBytes(StandardCharsets.UTF_8)), path,
                new HashMap<>());
        librarian.addDefinitionManually(definition);
        // The editor validates with PAGE_AND_HELP and gets the advanced-mode flag, help viewer,
        // help IDs and default value set given to this action's constructor.
        currentMicroblockDefinitionEditorObserverable.setCurrentMicroblockDefinitionEditor(new MicroblockDefinitionEditor(definition, librarian,
                MicroblockDefinitionEditorService.ValidationOptions.PAGE_AND_HELP, isAdvancedMode, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier));
        // Runs after the editor is made current, so the observers have already been told of the
        // new editor when the import begins.
        importPropertiesAction.actionPerformed(e);
    }
}
