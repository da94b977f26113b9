package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * The Swing component that shows and edits one displayed field of a property page.
 */
public interface DisplayedFieldUIComponent extends DisplayedField.DisplayedFieldUIInteraction {

    /** Shows the field (its value, hint and errors). */
    void setDisplayedField(DisplayedField displayedField);

    DisplayedField getDisplayedField();

    /** @return the component placed on the page (with its read-only lock). */
    JComponent getComponent();

    boolean addDisplayedFieldUIComponentChangeListener(DisplayedFieldUIComponentChangeListener listener);

    boolean removeDisplayedFieldUIComponentChangeListener(DisplayedFieldUIComponentChangeListener listener);

    /** The microblock builder's mode: the field is picked, not edited. */
    void setDefinitionMode(SelectionListener selectionListener);

    void highlight(boolean isHighlighted, Color highlightColor);

    void setFocus();

    /** The page is closed: the component lets go of its listeners. */
    void finished();
}
