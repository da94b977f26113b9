/*
 * Lets the property page edit one label. setText and setDirection write straight into the Label
 * and mark the Modifiable with LABEL_CHANGE. renameAllLabels copies the label's current name to
 * the other labels in the parent LogicList. originalLabelName holds the name those other labels
 * are matched against, and the rename-all field's enabled state is recomputed against it after
 * every text change. buildEditorUI hands the LabelDefinition's pieces to DisplayedFieldFactory,
 * and the built fields call back into this editor through the notification methods.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldLinker;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.LabelTextRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The property page editor of a label: its text, its direction (input or output) and renaming
 * every label of the same name.
 */
public class LabelDisplayedFieldEditor implements DisplayedFieldEditor {
    /** The change type given to Modifiable.setModified for a change to a label. */
    private static final int LABEL_CHANGE = 1;

    public static final LabelTextRule labelTextRule = new LabelTextRule();

    private final EditorInteraction editorInteraction;
    private final ValueSetIdentifier valueSetIdentifier;
    private final Label label;
    private final LogicList parentLogicList;
    private final Modifiable modifiable;
    private final UndoList undoList;
    private final ServiceDirector serviceDirector;
    private final LockedFromUser lockedFromUser;
    private final DesignTimeEnabled designTimeEnabled;
    private final List<PropertyChangeListener> propertyChangeListeners = new ArrayList<PropertyChangeListener>();
    /**
     * The name other labels must still have to be renamed. Example: a label "Pump" is edited to
     * "Fan". setText enables the button because "Fan" differs from "Pump". renameAllLabels then
     * turns every other "Pump" into "Fan" and makes "Fan" the new baseline.
     */
    private String originalLabelName;
    /**
     * Stays null until setRenameAllLabelsDisplayedField is called, which is why setText and
     * renameAllLabels check it before use.
     */
    private LabelDefinition.RenameAllLabelsDisplayedField renameAllLabelsDisplayedField;

    public LabelDisplayedFieldEditor(EditorInteraction editorInteraction, ValueSetIdentifier valueSetIdentifier, Label label, LogicList parentLogicList,
                                     Modifiable modifiable, UndoList undoList, ServiceDirector serviceDirector, LockedFromUser lockedFromUser,
                                     DesignTimeEnabled designTimeEnabled) {
        this.editorInteraction = editorInteraction;
        this.valueSetIdentifier = valueSetIdentifier;
        this.label = label;
        this.parentLogicList = parentLogicList;
        this.modifiable = modifiable;
        this.undoList = undoList;
        this.serviceDirector = serviceDirector;
        this.lockedFromUser = lockedFromUser;
        this.designTimeEnabled = designTimeEnabled;
        // Taken before any edit, so typing in setText never moves this baseline; only
        // renameAllLabels does.
        this.originalLabelName = label.getDisplayName();
    }

    public Label getLabel() {
        return label;
    }

    public ValueSetIdentifier getValueSetIdentifier() {
        return valueSetIdentifier;
    }

    /**
     * Gives the label a new text. The rename-all button is enabled while the text differs from the
     * name the other labels still have.
     *
     * @return the error when the text breaks the label text rule, else null.
     */
    public DisplayedFieldError setText(String text) {
        // When the label reports an error, the method returns before setModified and before the
        // button update. A rejected text therefore neither marks the program modified nor changes
        // the button state.
        DisplayedFieldError error = label.setDisplayName(text);
        if (error != null) {
            return error;
        }
        modifiable.setModified(true, LABEL_CHANGE);
        if (renameAllLabelsDisplayedField != null) {
            // Continuing the example: the text "Fan" enables the button, and typing "Pump" again
            // disables it.
            renameAllLabelsDisplayedField.updateEnabledState(!label.getDisplayName().equals(originalLabelName));
        }
        return null;
    }

    /**
     * @param direction "true" for an input label, anything else for an output label.
     */
    public DisplayedFieldError setDirection(String direction) {
        // Boolean.parseBoolean ignores case, so "TRUE" also makes an input label; a null direction
        // gives an output label without throwing.
        label.setInput(Boolean.parseBoolean(direction));
        modifiable.setModified(true, LABEL_CHANGE);
        return null;
    }

    /**
     * Gives every other label of the page that still has this label's former name the label's new
     * name.
     */
    public void renameAllLabels() {
        // This is read after setText has run, so it is the label's new name.
        String newName = label.getDisplayName();
        for (Label other : parentLogicList.getLabels()) {
            // The identity check skips this label itself. The name match is exact and
            // case-sensitive, so with a baseline of "Pump", a label named "pump" keeps its name.
            if (other != label && originalLabelName.equals(other.getDisplayName())) {
                other.setDisplayName(newName);
            }
        }
        // With the baseline moved to the new name, the button goes disabled. A second call right
        // away only matches labels that already have this name.
        originalLabelName = newName;
        modifiable.setModified(true, LABEL_CHANGE);
        if (renameAllLabelsDisplayedField != null) {
            renameAllLabelsDisplayedField.updateEnabledState(false);
        }
    }

    public void setRenameAllLabelsDisplayedField(LabelDefinition.RenameAllLabelsDisplayedField renameAllLabelsDisplayedField) {
        this.renameAllLabelsDisplayedField = renameAllLabelsDisplayedField;
        // Sets the state at once so that a field attached after edits shows the right state. A
        // null argument throws here because it is dereferenced.
        renameAllLabelsDisplayedField.updateEnabledState(!label.getDisplayName().equals(originalLabelName));
    }

    public UserDisplayable getUserDisplayable() {
        return label;
    }

    public String getDisplayName(LanguageInfo language) {
        // The title comes from the definition's resource key in the given language, not from the
        // label's own text.
        return language.getText(label.getDefinition().getDisplayNameResourceKey());
    }

    public void buildEditorUI(DisplayedFieldFactory.Interaction interaction) {
        // The cast requires the label's definition to be a LabelDefinition.
        List<EditorDefinitionPiece> pieces = ((LabelDefinition) label.getDefinition()).getEditorDefinitionPieces();
        DisplayedFieldFactory.build(this, pieces, valueSetIdentifier, interaction, lockedFromUser, designTimeEnabled);
    }

    /**
     * A label has no properties, so every path evaluates to null.
     */
    public Evaluator getEvaluator() {
        // The lambda ignores both the path and the value set.
        return (path, valueSet) -> null;
    }

    /**
     * Labels have no preview.
     */
    public void paintPreview(Graphics2D graphics2D, Rectangle bounds) {
    }

    public void notificationOfDisplayedFieldChange(Definitionable definitionable) {
        // Any change a displayed field reports leads to a repaint; the definitionable argument is
        // not used.
        editorInteraction.needsRepainting(null);
    }

    public void notificationFromDisplayedFieldOfChange() {
        // Uses the same change type as the direct edits, so changes made through a field and
        // changes made through setText look the same to the Modifiable.
        modifiable.setModified(true, LABEL_CHANGE);
    }

    public DisplayedFieldEditor getTrueEditor(EditorDefinitionPiece original) {
        // Returns this editor for every piece, so all fields built for a label edit this one
        // editor.
        return this;
    }

    /**
     * Label pages have no linked fields.
     */
    public DisplayedFieldLinker getDisplayedFieldLinker() {
        return null;
    }

    public Definition getDefinition() {
        return label.getDefinition();
    }

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertyChangeListeners.add(propertyChangeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertyChangeListeners.remove(propertyChangeListener);
    }

    public void removeAllPropertyChangeListeners() {
        propertyChangeListeners.clear();
    }
}
