/*
 * Declares what an editor of displayed fields offers. It exposes its displayed object, value set,
 * evaluator and definition, and builds its UI through the DisplayedFieldFactory.Interaction that
 * factory builds use. It also paints a preview into given bounds and keeps a set of listeners that
 * are told when a property value changes.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface DisplayedFieldEditor {
    UserDisplayable getUserDisplayable();

    String getDisplayName(LanguageInfo language);

    ValueSetIdentifier getValueSetIdentifier();

    void buildEditorUI(DisplayedFieldFactory.Interaction interaction);

    Evaluator getEvaluator();

    /**
     * A listener gets the source object, the path to the property, the value set that holds it and
     * the new value, always passed as a String.
     */
    public interface PropertyChangeListener {
        void propertyChanged(Object src, Path path, ValueSetIdentifier valueSetIdentifier, String newValue);
    }

    void paintPreview(Graphics2D graphics2D, Rectangle bounds);

    void notificationOfDisplayedFieldChange(Definitionable definitionable);

    void notificationFromDisplayedFieldOfChange();

    /**
     * Takes the EditorDefinitionPiece it is asked about and returns an editor, which may be a
     * different object from this one.
     */
    DisplayedFieldEditor getTrueEditor(EditorDefinitionPiece original);

    DisplayedFieldLinker getDisplayedFieldLinker();

    Definition getDefinition();

    void addPropertyChangeListener(PropertyChangeListener propertyChangeListener);

    void removePropertyChangeListener(PropertyChangeListener propertyChangeListener);

    /**
     * Unlike removePropertyChangeListener, this needs no reference to each listener and drops
     * every registered one at once.
     */
    void removeAllPropertyChangeListeners();
}
