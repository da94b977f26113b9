/*
 * Edits the displayed fields of one wire. buildEditorUI creates the fields from the wire
 * definition's editor pieces, and change notifications reach those fields only when the changed
 * object is this wire. setType turns text into a Type, rejects text that gives no Type, and
 * ignores a change to the same Type. Otherwise it changes the wire, marks the model modified,
 * notifies the displayed field service, requests a repaint and pushes an undo memento. Undoing
 * that memento runs the same path again with the old type. Property change listeners are called in
 * the order they were added.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInterpreter;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldLinker;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Editor for wire displayed fields.
 */

public class WireDisplayedFieldEditor implements DisplayedFieldEditor {
    private EditorInteraction interaction;
    private ValueSetIdentifier valueSetIdentifier;
    private Wire wire;
    private LogicList logicList;
    private Modifiable modifiable;
    private UndoList undoList;
    private ServiceDirector serviceDirector;
    private LockedFromUser lockedFromUser;
    private DesignTimeEnabled designTimeEnabled;

    /**
     * Raw list of DisplayedField objects; buildEditorUI appends to it and never clears it, so a
     * second call adds a second set of fields.
     */
    private List displayedFields = new ArrayList();
    private DisplayedFieldLinker displayedFieldLinker = new DisplayedFieldLinker();
    private List<PropertyChangeListener> propertyChangeListeners = new ArrayList<PropertyChangeListener>();

    public WireDisplayedFieldEditor(EditorInteraction interaction, ValueSetIdentifier valueSetIdentifier,
                                    Wire wire, LogicList logicList, Modifiable modifiable,
                                    UndoList undoList, ServiceDirector serviceDirector, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled) {
        this.interaction = interaction;
        this.valueSetIdentifier = valueSetIdentifier;
        this.wire = wire;
        this.logicList = logicList;
        this.modifiable = modifiable;
        this.undoList = undoList;
        this.serviceDirector = serviceDirector;
        this.lockedFromUser = lockedFromUser;
        this.designTimeEnabled = designTimeEnabled;
    }

    public String getDisplayName(LanguageInfo languageInfo) {
        return wire.getShortDescription(valueSetIdentifier);
    }

    public ValueSetIdentifier getValueSetIdentifier() {
        return valueSetIdentifier;
    }

    public Definition getDefinition() {
        return wire.getDefinition();
    }

    public UserDisplayable getUserDisplayable() {
        return wire;
    }

    public void setDisplayedFieldEditorInterpreter(DisplayedFieldEditorInterpreter displayedFieldEditorInterpreter) {
  
    }


    public Wire getWire() {
        return wire;
    }

    public void buildEditorUI(DisplayedFieldFactory.Interaction interaction) {
        // Lock and design-time flags are handed to the factory unchanged, so every built field
        // sees the same state as this editor.
        List list = DisplayedFieldFactory.build(this, wire.getDefinition().getEditorDefinitionPieces(),
                valueSetIdentifier, interaction,
                lockedFromUser, designTimeEnabled);
        displayedFields.addAll(list);
    }

    /**
     * This editor has no evaluator of its own.
     *
     * @return always null.
     */
    public Evaluator getEvaluator() {
        return null;
    }

    public void paintPreview(Graphics2D graphics, Rectangle boundingRect) {
        // Offsets of the wire from the preview rectangle; y has an extra 8 pixels so the wire is
        // drawn 8 pixels below the rectangle's top edge.
        int x = wire.getBounds().x - boundingRect.x;
        int y = wire.getBounds().y - boundingRect.y - 8;
        // Example: wire at (100,50) and rectangle at (10,20) give x=90 and y=22, so the wire is
        // painted at (10,28).
        graphics.translate(-x, -y);
        // Painted at zoom 1 with a null dirty region.
        wire.paint(graphics, 1f, null, valueSetIdentifier);
        // Undoes the earlier translate so later painting on the same Graphics2D is not shifted.
        graphics.translate(x, y);
    }


    public void notificationOfDisplayedFieldChange(Definitionable changedObject) {
        // Reference comparison, so only this exact wire instance reaches the displayed fields.
        if (changedObject != wire)
            return;
        for (Iterator i = displayedFields.iterator(); i.hasNext(); ) {
            DisplayedField displayedField = (DisplayedField) i.next();
            displayedField.notificationOfDisplayedFieldChange();
        }
    }


    public void notificationFromDisplayedFieldOfChange() {
        // Passes this editor as the source so the service can tell who raised the change.
        DisplayedFieldService.notifyDisplayedFieldChanged(this, wire);
    }

    /**
     * Gets the type of this wire.
     *
     * @return the type, as a string
     */
    public String getType() {
        return wire.getType().toString();
    }

    /**
     * Sets the type of the wire and records the change in the undo list.
     *
     * @param typeText the text of the type
     * @return an error to be displayed if something went wrong
     */
    public DisplayedFieldError setType(String typeText) {
        return setTypeInternal(typeText, wire, modifiable, undoList, this, interaction);
    }

    /**
     * Static so WireTypeMemento can run the same path without an editor, passing null in its
     * place.
     */
    private static DisplayedFieldError setTypeInternal(String typeText, Wire wire, Modifiable modifiable, UndoList undoList, WireDisplayedFieldEditor editor, EditorInteraction interaction) {
        Type type = Type.getType(typeText);
        // Text that gives no Type leaves the wire unchanged and adds no undo entry.
        if (type == null)
            return new WireDefinition.InvalidWireType();
        Type oldType = wire.getType();
        // Reference comparison; setting the current type returns before the modified flag, the
        // notification or the undo entry.
        if (oldType == type)
            return null;
        // The wire changes first, so the notification and repaint see the new type.
        wire.setType(type);
        modifiable.setModified(true, 2);
        DisplayedFieldService.notifyDisplayedFieldChanged(editor, wire);
        interaction.needsRepainting(null);

        // Adds a memento that holds the type captured before the change. When that memento is
        // restored, this method runs again and adds a reverse memento to the list passed to
        // restore. Example: changing A to B records A, and restoring sets A again and records B.
        undoList.add(new WireTypeMemento(oldType, wire, interaction));
        return null;
    }

    /**
     * Undo record for a wire type change; it keeps the wire and interaction so it can work after
     * the editor is gone.
     */
    private static class WireTypeMemento implements Memento {
        private Type oldWireType;
        private Wire wire;
        private EditorInteraction interaction;

        public WireTypeMemento(Type oldWireType, Wire wire, EditorInteraction interaction) {
            this.oldWireType = oldWireType;
            this.wire = wire;
            this.interaction = interaction;
        }

        public String getDescription(LanguageInfo languageInfo) {
            // The description names the type being restored, shown in the user's language.
            return languageInfo.getText("Changed-wire-from-0", new Object[]{oldWireType.toString(languageInfo)});
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            // Uses the plain toString, which Type.getType must parse back to the same Type;
            // otherwise the restore returns an error that is ignored here.
            setTypeInternal(oldWireType.toString(), wire, modifiable, undoList, null, interaction);
        }

    }


    /**
     * Every editor definition piece resolves to this same editor.
     */
    public DisplayedFieldEditor getTrueEditor(EditorDefinitionPiece edp) {
        return this;
    }

    public DisplayedFieldLinker getDisplayedFieldLinker() {
        return displayedFieldLinker;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeListeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeListeners.remove(listener);
    }

    public void removeAllPropertyChangeListeners() {
        propertyChangeListeners.clear();
    }

    /**
     * Each listener gets the same arguments, in the order it was added.
     */
    public void notifyPropertyChangeListeners(Object editedObject, Path path, ValueSetIdentifier valueSetIdentifier, String newValue) {
        for (Iterator i = this.propertyChangeListeners.iterator(); i.hasNext();) {
            PropertyChangeListener propertyChangeListener = (PropertyChangeListener) i.next();
            propertyChangeListener.propertyChanged(editedObject, path, valueSetIdentifier, newValue);
        }
    }

}
