package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Adds the items of its host to the popup menu of a property page's field.
 */
public interface ExternalPopupAssistant {

    /** The menu was built (once); items added here stay in it. */
    void notifyPopupCreated(JPopupMenu popup, DisplayedFieldUIComponent component, DisplayedField displayedField, JComponent invoker);

    /** The menu is about to be shown (each time). */
    void notifyPopupAboutToBeDisplayed(JPopupMenu popup, DisplayedFieldUIComponent component, DisplayedField displayedField, JComponent invoker);
}
