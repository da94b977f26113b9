package com.callazo.logicbuilder.foundation.displayedfields;

/**
 * A displayed field that belongs to a group (such as the radio buttons of one property).
 */
public interface GroupedDisplayedField extends DisplayedField {
}
