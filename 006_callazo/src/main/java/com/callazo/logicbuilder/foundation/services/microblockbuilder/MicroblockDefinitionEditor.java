package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.ResourceAssociation;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * The microblock builder's editor of one definition: its property page (through the
 * MicroblockDefinitionDisplayedFieldEditor it makes) over the definition's property tree, and
 * saving the page into the definition.
 */
public class MicroblockDefinitionEditor {
    /** Asks whether a definition may be saved. */
    public interface SaveInteraction {
        boolean saveDefinition(MicroblockDefinition definition);
    }

    /** The logic builder's own settings of a microblock: the controller holds none of them. */
    private static final String LOGIC_BUILDER_DIRECTORY = "DIR[@reference-name='logic-builder']";

    private final MicroblockDefinition definition;
    private final Librarian librarian;
    private final MicroblockDefinitionEditorService.ValidationOptions validationOptions;
    private final FrameParentHTMLViewer frameParentHTMLViewer;
    private final LanguageInfo languageInfo;
    private final Microblock sampleMicroblock;
    private final Property defaultProperties;
    private final MicroblockDefinitionDisplayedFieldEditor displayedFieldEditor;
    private boolean isModified;
    private ErrorLevel pageErrorLevel = ErrorLevel.NONE;
    private ErrorLevel helpErrorLevel = ErrorLevel.NONE;

    public MicroblockDefinitionEditor(MicroblockDefinition definition, Librarian librarian,
                                      MicroblockDefinitionEditorService.ValidationOptions validationOptions, boolean isAdvancedMode,
                                      FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs,
                                      ValueSetIdentifier defaultValueSetIdentifier) {
        this.definition = definition;
        this.librarian = librarian;
        this.validationOptions = validationOptions;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.languageInfo = defaultValueSetIdentifier.getLanguageInfo();
        this.sampleMicroblock = definition.createMicroblock(defaultValueSetIdentifier);
        this.defaultProperties = new Property(((MicroblockDefinitionInstance) definition).getDefaultProperties());
        displayedFieldEditor = new MicroblockDefinitionDisplayedFieldEditor(this, sampleMicroblock, new ConditionalExpressionEvaluator(sampleMicroblock),
                isAdvancedMode, allHelpIDs, defaultValueSetIdentifier);
        displayedFieldEditor.setDefinition(definition);
        if (validationOptions == MicroblockDefinitionEditorService.ValidationOptions.PAGE_AND_HELP) {
            validateEditOrder();
            validateEditorHelp();
        }
    }

    public MicroblockDefinitionDisplayedFieldEditor getMicroblockDefinitionDisplayedFieldEditor() {
        return displayedFieldEditor;
    }

    public Librarian getLibrarian() {
        return librarian;
    }

    /** @return the root pieces of the page as edited (the list is a copy, the pieces are not). */
    public List<EditorDefinitionPiece> getEditorDefinitionPieces() {
        return displayedFieldEditor.getEditorDefinitionPieces();
    }

    public MicroblockDefinitionEditorService.ValidationOptions getValidationOptions() {
        return validationOptions;
    }

    public FrameParentHTMLViewer getFrameParentHTMLViewer() {
        return frameParentHTMLViewer;
    }

    /** @return the texts the names (resource keys) of the page's pieces stand for. */
    public LanguageInfo getResourceEditor() {
        return languageInfo;
    }

    /** @return the root of the definition's property tree (the properties element). */
    public ImmutableProperty getDefaultProperties() {
        return defaultProperties;
    }

    /**
     * @return how a property's name is shown: through the key of that name when the languages
     *         hold a text for it; null for no name
     */
    public ResourceAssociation getDisplayNameInfo(String referenceName) {
        if (referenceName == null)
            return null;
        return new ResourceAssociation(referenceName, !languageInfo.getText(referenceName).equals(referenceName));
    }

    /** @return the properties of the tree with that reference name, depth first. */
    public List<Property> getAllPropertiesWithReferenceName(String referenceName) {
        List<Property> properties = new ArrayList<Property>();
        addPropertiesWithReferenceName(defaultProperties, referenceName, properties);
        return properties;
    }

    private void addPropertiesWithReferenceName(Property property, String referenceName, List<Property> properties) {
        for (Property child : property.getChildren()) {
            if (referenceName.equals(child.getAttribute("reference-name")))
                properties.add(child);
            addPropertiesWithReferenceName(child, referenceName, properties);
        }
    }

    /**
     * @return the path of a property of the tree from below its root, such as
     *         {@code DIR[@reference-name='logic-builder']/REAL[@reference-name='gain']}
     */
    public String getXPath(ImmutableProperty property) {
        StringBuilder path = new StringBuilder();
        for (Property node = (Property) property; node != null && node.getParent() != null; node = node.getParent()) {
            String referenceName = node.getAttribute("reference-name");
            String step = referenceName == null ? node.getName() : node.getName() + "[@reference-name='" + referenceName + "']";
            path.insert(0, path.length() == 0 ? step : step + "/");
        }
        return path.toString();
    }

    public Path getXPath(Property property, String attribute) {
        return new PathInstance(getXPath(property), attribute);
    }

    /** @return the graphics query expression of the property's attribute, or null when it has none. */
    public String getGQLExpression(Property property, String attribute) {
        GQLProperty gqlProperty = sampleMicroblock.getGQLProperty(getXPath(property, attribute), false);
        return gqlProperty == null ? null : gqlProperty.getGqlExpression();
    }

    /**
     * @return the attribute of the property a field shows: the default one when it is the
     *         property's only attribute, else the one the user picks (null when cancelled)
     */
    public String promptForAttribute(SelectAttributeInteraction selectAttributeInteraction, String defaultAttribute, ImmutableProperty property) {
        List<String> attributes = ((Property) property).getAttributeNames();
        if (attributes.size() == 1 && attributes.get(0).equals(defaultAttribute))
            return defaultAttribute;
        return selectAttributeInteraction.selectAttribute(attributes, defaultAttribute);
    }

    /** @return true when the definition has the property and its attribute. */
    public boolean isValidPath(Path path) {
        return definition.getPropertyInfo(path, false) != null;
    }

    public boolean shouldBeReadOnlyMarkableByDefault(Path path) {
        return isValidToBeReadOnlyMarkable(path, true) == null;
    }

    /**
     * A field can be marked read-only for the controller's user when it shows the value of a
     * property the controller holds: not one of the logic builder's own settings.
     *
     * @param mustBeProperty true when the path must name a property of the definition
     * @return why the field can't be marked read-only, or null when it can
     */
    public String isValidToBeReadOnlyMarkable(Path path, boolean mustBeProperty) {
        if (path == null)
            return "The field shows no property.";
        if (!"value".equals(path.getAttribute()))
            return "Only the value of a property can be marked as read-only, not its '" + path.getAttribute() + "' attribute.";
        if (mustBeProperty && !isValidPath(path))
            return "The definition has no property " + path.getPath() + ".";
        if (path.getPath().startsWith(LOGIC_BUILDER_DIRECTORY))
            return "The logic builder's own settings are not on the controller.";
        return null;
    }

    public void setIsModified() {
        isModified = true;
    }

    public boolean isModified() {
        return isModified;
    }

    public void notifyMicroblockDefinitionChanged(int changeType) {
        MicroblockDefinitionEditorService.notifyMicroblockDefinitionChanged(this, changeType);
    }

    /** Checks every field of the page names a property of the definition. */
    public void validateEditOrder() {
        pageErrorLevel = displayedFieldEditor.validateEditorDefinition();
    }

    /** Checks the help IDs of the page. */
    public void validateEditorHelp() {
        helpErrorLevel = displayedFieldEditor.validateHelpIDs();
    }

    /** @return the worse of the page's and the help IDs' errors found by the last checks. */
    public ErrorLevel getErrorLevel() {
        return pageErrorLevel.compareTo(helpErrorLevel) >= 0 ? pageErrorLevel : helpErrorLevel;
    }

    /**
     * Gives the definition the page as edited, when the interaction allows it.
     *
     * @return false when the save was refused
     */
    public boolean save(SaveInteraction saveInteraction) {
        if (!saveInteraction.saveDefinition(definition))
            return false;
        ((MicroblockDefinitionInstance) definition).setEditorDefinitionPieces(displayedFieldEditor.getEditorDefinitionPieces());
        isModified = false;
        return true;
    }
}
