package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.logicbuilder.foundation.choice.Choice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What writing the items of a program gathers on the way, to be written once at the end: the
 * user-defined choices the written microblocks use, by choice list key.
 */
public class ExtraSerializationInfo {
    private final Map<String, List<Choice>> customChoices = new LinkedHashMap<String, List<Choice>>();

    /** Notes a user-defined choice of a list; a choice of the same value is noted once. */
    public void addCustomChoice(String choiceListKey, Choice choice) {
        List<Choice> choices = customChoices.get(choiceListKey);
        if (choices == null) {
            choices = new ArrayList<Choice>();
            customChoices.put(choiceListKey, choices);
        }
        for (Choice known : choices) {
            if (known.getValue().equals(choice.getValue()))
                return;
        }
        choices.add(choice);
    }

    public boolean hasCustomChoices() {
        return !customChoices.isEmpty();
    }

    /** The noted choices by list key, in the order they were noted. */
    public Map<String, List<Choice>> getCustomChoices() {
        return customChoices;
    }
}
