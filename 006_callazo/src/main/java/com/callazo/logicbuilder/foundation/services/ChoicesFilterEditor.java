package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.choice.ChoicesFilterLord;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Edits which choices are filtered out of what the user is offered. Changes are kept in the
 * editor until save() hands them to the filter lord.
 */
public class ChoicesFilterEditor {
    private final ChoicesFilterLord choicesFilterLord;
    private final Map<String, Set<String>> filters = new LinkedHashMap<String, Set<String>>();

    ChoicesFilterEditor(ChoicesFilterLord choicesFilterLord) {
        this.choicesFilterLord = choicesFilterLord;
    }

    /** The defaults: nothing filtered out. */
    public void restoreDefaults() {
        filters.clear();
    }

    public void save() {
        choicesFilterLord.setFilteredValues(filters);
    }
}
