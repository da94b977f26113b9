package com.callazo.logicbuilder.foundation.displayedfields;

/**
 * Links displayed fields of a property page that act together.
 */
public interface DisplayedFieldLinker {

    /**
     * Adds the field to the button group of its property, so only one button of it is on.
     */
    void addToButtonGroup(GroupedDisplayedField groupedDisplayedField);
}
