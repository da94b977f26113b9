package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Keeps the definitions of a library and finds them by name.
 */
public interface Librarian {

    /**
     * @return the definition of that name, or null when the library has none.
     */
    Definition getDefinition(String definitionName);
}
