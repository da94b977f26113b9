/*
 * Edits a microblock placed in a program through its property page: its reference name and its
 * property values in one value set. Property fields come from walking the default properties of a
 * MicroblockDefinitionInstance. Names are checked against the reference name rule, then
 * case-insensitively against the names of the other microblocks. An accepted property change reads
 * the old value, writes the new one, adds a PropertyMemento to the undo list, notifies the
 * listeners, marks the Modifiable as modified and asks the editor interaction to repaint the
 * microblock's bounds. Renames and read-only toggles do the same without notifying listeners. Each
 * memento, when restored, first adds the inverse memento, so the restore itself can be reversed.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldLinker;
import com.callazo.logicbuilder.foundation.displayedfields.MicroblockReferenceNameDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import org.jdom.Element;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The property page of a microblock placed in a program: its reference name and the values of its
 * properties in one value set. Every change the user makes is checked first and recorded on the
 * undo list.
 */
public class MicroblockInstanceDisplayedFieldEditor implements MicroblockDisplayedFieldEditor {
    /** The change type given to Modifiable.setModified for a property or name change. */
    private static final int PROPERTY_CHANGE = 1;

    private final DisplayedFieldEditorInfo displayedFieldEditorInfo;
    /**
     * Holds the names the new reference name must not clash with, but only when the Modifiable is
     * not a ControlProgram.
     */
    private final LogicList parentLogicList;
    private final Microblock microblock;
    private final UndoList undoList;
    /**
     * Every property value this editor reads, writes or records for undo belongs to this value
     * set.
     */
    private final ValueSetIdentifier valueSetIdentifier;
    /**
     * Notified only by the two property setters, not by renames or read-only toggles.
     */
    private final List<PropertyChangeListener> propertyChangeListeners = new ArrayList<PropertyChangeListener>();
    private final DisplayedFieldLinker displayedFieldLinker = new DisplayedFieldLinker();

    public MicroblockInstanceDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, LogicList parentLogicList, Microblock microblock,
                                                  UndoList undoList, ValueSetIdentifier valueSetIdentifier) {
        this.displayedFieldEditorInfo = displayedFieldEditorInfo;
        this.parentLogicList = parentLogicList;
        this.microblock = microblock;
        this.undoList = undoList;
        this.valueSetIdentifier = valueSetIdentifier;
    }

    /** The field of the microblock's reference name. */
    public DisplayedField getReferenceNameDisplayedField() {
        return new MicroblockReferenceNameDisplayedField(this, null);
    }

    /**
     * The fields of the microblock's properties (each leaf of its definition's property tree),
     * each shown and checked as its property information says.
     */
    public List<DisplayedField> getPropertyDisplayedFields() {
        List<DisplayedField> displayedFields = new ArrayList<DisplayedField>();
        // Only a MicroblockDefinitionInstance gives default properties to walk; any other
        // definition yields an empty list.
        if (microblock.getMicroblockDefinition() instanceof MicroblockDefinitionInstance)
            addPropertyDisplayedFields(((MicroblockDefinitionInstance) microblock.getMicroblockDefinition()).getDefaultProperties(), "", displayedFields);
        return displayedFields;
    }

    /**
     * Walks the property XML depth first and adds fields in document order. The path argument is
     * the prefix built so far: empty at the top, or ending in "/".
     */
    private void addPropertyDisplayedFields(Element element, String path, List<DisplayedField> displayedFields) {
        for (Object child : element.getChildren()) {
            Element property = (Element) child;
            String referenceName = property.getAttributeValue("reference-name");
            // A child with no reference-name attribute is skipped together with everything beneath
            // it.
            if (referenceName == null)
                continue;
            // For example, a DIR named 'io' holding an INT named 'gain' gives the path
            // DIR[@reference-name='io'] first, then
            // DIR[@reference-name='io']/INT[@reference-name='gain'] on the recursive call.
            String propertyPath = path + property.getName() + "[@reference-name='" + referenceName + "']";
            Path valuePath = new PathInstance(propertyPath, "value");
            PropertyInfo propertyInfo = getPropertyInfo(valuePath);
            // When the definition knows the property, the element is treated as a leaf and gets a
            // field. Otherwise it is treated as a container, and its children are walked with the
            // path extended by "/".
            if (propertyInfo != null)
                displayedFields.add(new PropertyDisplayedField(this, propertyInfo, valuePath, propertyInfo.getEditorType(), null, null,
                        PropertyDisplayedFieldPiece.determineRule(propertyInfo, valuePath, null)));
            else
                addPropertyDisplayedFields(property, propertyPath + "/", displayedFields);
        }
    }

    public String getReferenceName() {
        return microblock.getReferenceName();
    }

    /**
     * Gives the microblock a new name, unless the name breaks the reference name rule or another
     * microblock of the program has it.
     */
    public DisplayedFieldError setReferenceName(String newReferenceName) {
        // Error checks run in order, and the first error found is returned: the shared reference
        // name rule, then uniqueness within the program.
        DisplayedFieldError error = MicroblockReferenceNameDisplayedField.referenceNameRule.validate(newReferenceName, null);
        if (error == null)
            error = validateReferenceName(newReferenceName);
        if (error != null)
            return error;
        String oldReferenceName = microblock.getReferenceName();
        // An exact match makes no undo entry and sets no modified flag. A change only in letter
        // case passes the uniqueness check, because this microblock is skipped there, and it is
        // recorded as a rename.
        if (newReferenceName.equals(oldReferenceName))
            return null;
        microblock.setReferenceName(newReferenceName);
        // The old name is read before the new one is set, so the memento can restore it.
        undoList.add(new RenameMemento(microblock, oldReferenceName));
        changed();
        return null;
    }

    public DisplayedFieldError validateGlobalReferenceName() {
        // Rechecks the current name against the other microblocks, without the reference name
        // rule.
        return validateReferenceName(microblock.getReferenceName());
    }

    private DisplayedFieldError validateReferenceName(final String referenceName) {
        Modifiable modifiable = displayedFieldEditorInfo.getModifiable();
        // A whole ControlProgram is searched through its flattened list of microblocks. Any other
        // Modifiable is searched only in the logic list that holds this microblock.
        List<Microblock> microblocks = modifiable instanceof ControlProgram
                ? ((ControlProgram) modifiable).getLogicBlock().getLogicList().getMicroblocksAsFlatList() : parentLogicList.getMicroblocks();
        for (Microblock other : microblocks) {
            // The identity test skips this microblock itself. With equalsIgnoreCase, "Pump1"
            // clashes with an existing "PUMP1". Another microblock with a null name never clashes.
            if (other != microblock && referenceName.equalsIgnoreCase(other.getReferenceName())) {
                return new DisplayedFieldError() {
                    public String getMessage(LanguageInfo languageInfo) {
                        return languageInfo.getText("reference-name-0-is-used", new Object[]{referenceName});
                    }
                };
            }
        }
        return null;
    }

    /** What the microblock's definition knows of the property. */
    public PropertyInfo getPropertyInfo(Path path) {
        return microblock.getMicroblockDefinition().getPropertyInfo(path, false);
    }

    public String getPropertyValue(Path path) {
        return microblock.getPropertyValue(path, valueSetIdentifier);
    }

    public DisplayedFieldError validateGlobalProperty(Path propertyPath) {
        // Every path is accepted; no property is checked against other properties here.
        return null;
    }

    /**
     * Sets the property's value in the editor's value set, unless the page is locked from the user
     * (a locked program or multiblock, whose fields are read-only) or the field's rule refuses it.
     */
    public DisplayedFieldError setPropertyValueFromUser(DisplayedField displayedField, PropertyInfo propertyInfo, Path pathToProperty, String newValue,
                                                        int changeType) {
        // A null lock source means the page has no lock, and the check stops before
        // isLockedFromUser is called. When the page is locked, the value is left unchanged and a
        // "read-only" error is returned.
        if (displayedFieldEditorInfo.getLockedFromUser() != null && displayedFieldEditorInfo.isLockedFromUser())
            return new DisplayedFieldError() {
                public String getMessage(LanguageInfo languageInfo) {
                    return languageInfo.getText("read-only");
                }
            };
        // The field checks the value against its own editor type; changeType plays no part in the
        // check.
        DisplayedFieldError error = displayedField.validate(newValue, displayedField.getEditorType());
        if (error != null)
            return error;
        // The old value must be read before the write so that the memento holds the value being
        // replaced.
        String oldValue = microblock.getPropertyValue(pathToProperty, valueSetIdentifier);
        microblock.setNonUserEditablePropertyValue(pathToProperty, newValue, valueSetIdentifier);
        undoList.add(new PropertyMemento(microblock, pathToProperty, valueSetIdentifier, oldValue));
        // A copy is iterated, so a listener may add or remove listeners while it is being
        // notified.
        for (PropertyChangeListener propertyChangeListener : new ArrayList<PropertyChangeListener>(propertyChangeListeners))
            propertyChangeListener.propertyChanged(this, pathToProperty, valueSetIdentifier, newValue);
        // The caller's changeType is passed through, unlike renames, which always use
        // PROPERTY_CHANGE.
        displayedFieldEditorInfo.getModifiable().setModified(true, changeType);
        displayedFieldEditorInfo.getEditorInteraction().editingStopped(new RectangularDirtyRegion(microblock.getBounds()));
        return null;
    }

    public DisplayedFieldError setPropertyValue(Path path, String value) {
        // Looks up the property's information from the definition and records the change as
        // PROPERTY_CHANGE.
        return setPropertyValue(getPropertyInfo(path), path, value, PROPERTY_CHANGE);
    }

    /**
     * Follows the same write, undo, notify and repaint order as setPropertyValueFromUser, but with
     * no lock check and no validation, so it always returns null.
     */
    public DisplayedFieldError setPropertyValue(PropertyInfo propertyInfo, Path path, String value, int changeType) {
        String oldValue = microblock.getPropertyValue(path, valueSetIdentifier);
        microblock.setNonUserEditablePropertyValue(path, value, valueSetIdentifier);
        undoList.add(new PropertyMemento(microblock, path, valueSetIdentifier, oldValue));
        for (PropertyChangeListener propertyChangeListener : new ArrayList<PropertyChangeListener>(propertyChangeListeners))
            propertyChangeListener.propertyChanged(this, path, valueSetIdentifier, value);
        displayedFieldEditorInfo.getModifiable().setModified(true, changeType);
        displayedFieldEditorInfo.getEditorInteraction().editingStopped(new RectangularDirtyRegion(microblock.getBounds()));
        return null;
    }

    /**
     * Shared by renames and read-only toggles. It marks the change and repaints the microblock's
     * bounds, but notifies no property listeners.
     */
    private void changed() {
        displayedFieldEditorInfo.getModifiable().setModified(true, PROPERTY_CHANGE);
        displayedFieldEditorInfo.getEditorInteraction().editingStopped(new RectangularDirtyRegion(microblock.getBounds()));
    }

    /**
     * Rebuilds the field list on each call and returns the first field whose path equals the given
     * one, or null if none does.
     */
    public PropertyDisplayedField getPropertyDisplayedField(Path path) {
        for (DisplayedField displayedField : getPropertyDisplayedFields())
            if (((PropertyDisplayedField) displayedField).getPropertyPath().equals(path))
                return (PropertyDisplayedField) displayedField;
        return null;
    }

    public boolean hasReadOnlyProperty(Path propertyPath) {
        return microblock.getReadOnlyPropertyPaths().contains(propertyPath);
    }

    public void setReadOnlyProperty(Path propertyPath, boolean isReadOnly) {
        List<Path> readOnlyPropertyPaths = microblock.getReadOnlyPropertyPaths();
        // Asking for the state the path already has does nothing. This keeps duplicates out of the
        // list and avoids a needless modified flag.
        if (isReadOnly == readOnlyPropertyPaths.contains(propertyPath))
            return;
        if (isReadOnly)
            readOnlyPropertyPaths.add(propertyPath);
        else
            readOnlyPropertyPaths.remove(propertyPath);
        changed();
    }

    /** Writing a program changes nothing the page keeps. */
    public void setSerializing(boolean serializing) {
    }

    /** A field is checked when its value is set (setPropertyValueFromUser). */
    public void validate(PropertyDisplayedField propertyDisplayedField) {
    }

    public UserDisplayable getUserDisplayable() {
        return microblock;
    }

    public String getDisplayName(LanguageInfo language) {
        return language.getText(microblock.getDisplayNameKey());
    }

    public ValueSetIdentifier getValueSetIdentifier() {
        return valueSetIdentifier;
    }

    /**
     * Builds the page from its definition's pieces: the definitions of the libraries carry none,
     * a definition saved by the microblock builder carries the pieces laid out there.
     */
    public void buildEditorUI(DisplayedFieldFactory.Interaction interaction) {
        // Which pieces are laid out depends only on the microblock's definition. The value set
        // decides whose values the built fields show.
        DisplayedFieldFactory.build(this, microblock.getDefinition().getEditorDefinitionPieces(), valueSetIdentifier, interaction,
                displayedFieldEditorInfo, displayedFieldEditorInfo, displayedFieldEditorInfo.getEquipmentClassification());
    }

    public Evaluator getEvaluator() {
        return microblock;
    }

    public void paintPreview(Graphics2D graphics2D, Rectangle bounds) {
    }

    public void notificationOfDisplayedFieldChange(Definitionable definitionable) {
        displayedFieldEditorInfo.getEditorInteraction().needsRepainting(null);
    }

    public void notificationFromDisplayedFieldOfChange() {
        // Marks the change without repainting, unlike changed().
        displayedFieldEditorInfo.getModifiable().setModified(true, PROPERTY_CHANGE);
    }

    public DisplayedFieldEditor getTrueEditor(EditorDefinitionPiece original) {
        // Every piece is edited by this same editor.
        return this;
    }

    /** Groups the page's radio buttons. */
    public DisplayedFieldLinker getDisplayedFieldLinker() {
        return displayedFieldLinker;
    }

    public Definition getDefinition() {
        return microblock.getDefinition();
    }

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        // The same listener may be added twice; it is then notified twice, and each remove call
        // takes away one entry.
        propertyChangeListeners.add(propertyChangeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertyChangeListeners.remove(propertyChangeListener);
    }

    public void removeAllPropertyChangeListeners() {
        propertyChangeListeners.clear();
    }

    /** Gives a microblock its former name back. */
    private static class RenameMemento implements Memento {
        private final Microblock microblock;
        private final String referenceName;

        RenameMemento(Microblock microblock, String referenceName) {
            this.microblock = microblock;
            this.referenceName = referenceName;
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            // Before restoring, a memento holding the current name is added, so this undo can
            // itself be undone.
            undoList.add(new RenameMemento(microblock, microblock.getReferenceName()));
            microblock.setReferenceName(referenceName);
            // Always uses PROPERTY_CHANGE, whatever change type the original edit had.
            modifiable.setModified(true, PROPERTY_CHANGE);
        }

        public String getDescription(LanguageInfo languageInfo) {
            // The description shows the name being restored, not the name being replaced.
            return languageInfo.getText("rename-0", new Object[]{referenceName});
        }
    }

    /** Gives a property its former value back. */
    private static class PropertyMemento implements Memento {
        private final Microblock microblock;
        private final Path path;
        private final ValueSetIdentifier valueSetIdentifier;
        private final String value;

        PropertyMemento(Microblock microblock, Path path, ValueSetIdentifier valueSetIdentifier, String value) {
            this.microblock = microblock;
            this.path = path;
            this.valueSetIdentifier = valueSetIdentifier;
            this.value = value;
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            // Records the current value before the restore, so the restore can be reversed. The
            // value is written with the same non-user setter the editor uses.
            undoList.add(new PropertyMemento(microblock, path, valueSetIdentifier, microblock.getPropertyValue(path, valueSetIdentifier)));
            microblock.setNonUserEditablePropertyValue(path, value, valueSetIdentifier);
            modifiable.setModified(true, PROPERTY_CHANGE);
        }

        public String getDescription(LanguageInfo languageInfo) {
            // The description shows the property's path string.
            return languageInfo.getText("change-property-0", new Object[]{path.getPath()});
        }
    }
}
