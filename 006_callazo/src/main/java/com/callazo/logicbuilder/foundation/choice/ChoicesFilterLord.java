package com.callazo.logicbuilder.foundation.choice;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the values of each choice list that are filtered out of what the user is offered.
 */
public class ChoicesFilterLord {
    private final Map<String, Set<String>> filteredValues = new LinkedHashMap<String, Set<String>>();

    /** Replaces every filter: the values of each list key that are not offered. */
    public synchronized void setFilteredValues(Map<String, Set<String>> filters) {
        filteredValues.clear();
        for (Map.Entry<String, Set<String>> entry : filters.entrySet())
            filteredValues.put(entry.getKey(), new LinkedHashSet<String>(entry.getValue()));
    }
}
