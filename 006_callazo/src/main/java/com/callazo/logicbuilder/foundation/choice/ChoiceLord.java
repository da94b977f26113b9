package com.callazo.logicbuilder.foundation.choice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the choice lists (named sets of allowed values) that enumerated properties draw from, and
 * the choices users added to them.
 */
public class ChoiceLord {
    private final Map<String, List<Choice>> userDefinedChoices = new LinkedHashMap<String, List<Choice>>();

    /** @return a copy of the choices users added to the list, or null for a list not extended. */
    public synchronized List<Choice> getUserDefinedChoices(String key) {
        List<Choice> choices = userDefinedChoices.get(key);
        return choices == null ? null : new ArrayList<Choice>(choices);
    }

    /** Replaces the choices users added to the list. */
    public synchronized void setUserDefinedChoices(String key, List<Choice> choices) {
        userDefinedChoices.put(key, new ArrayList<Choice>(choices));
    }
}
