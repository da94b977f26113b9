package com.callazo.logicbuilder.foundation.displayedfields;

import java.util.ArrayList;
import java.util.List;

/**
 * Links displayed fields of a property page that act together.
 */
public class DisplayedFieldLinker {
    private final List<GroupedDisplayedField> buttonGroup = new ArrayList<GroupedDisplayedField>();

    /**
     * Adds the field to the button group of its property, so only one button of it is on.
     */
    public void addToButtonGroup(GroupedDisplayedField groupedDisplayedField) {
        buttonGroup.add(groupedDisplayedField);
    }
}
