package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

/**
 * Told when the user picks a field of a definition's page in the microblock builder.
 */
public interface SelectionListener {

    /**
     * @param clearOthers true when the field replaces the fields picked before, false when it is
     *                    added to them (Control held)
     */
    void selected(DisplayedField displayedField, DisplayedFieldUIComponent component, boolean clearOthers);
}
