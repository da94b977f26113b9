package com.callazo.logicbuilder.foundation.choice;

import java.util.Iterator;
import java.util.List;

/**
 * A named list of the values a property may take, with their names. The list is kept as given,
 * so the field that made it may refill it.
 */
public class Choices implements Iterable<Choice> {
    private final String name;
    private final List<Choice> choices;

    public Choices(String name, List<Choice> choices) {
        this.name = name;
        this.choices = choices;
    }

    /** @return the choices, in their order. */
    public Iterator<Choice> iterator() {
        return choices.iterator();
    }

    public String toString() {
        return name + " " + choices;
    }
}
