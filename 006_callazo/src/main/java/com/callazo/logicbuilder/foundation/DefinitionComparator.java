package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Definition;

import java.util.Comparator;

/**
 * Orders definitions by their definition name, so arrays of definitions can be sorted and
 * binary-searched.
 */
public class DefinitionComparator implements Comparator<Definition> {

    public int compare(Definition first, Definition second) {
        return first.getDefinitionName().compareTo(second.getDefinitionName());
    }
}
