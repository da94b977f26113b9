package com.callazo.logicbuilder.userinterface.graphical.properties;

/**
 * Told when a component of a property page shows its field's value again.
 */
public interface DisplayedFieldUIComponentChangeListener {
    void fieldChanged();
}
