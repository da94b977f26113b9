package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;

import java.util.List;

/**
 * Keeps the definitions of a library and finds them by name.
 */
public interface Librarian {

    /**
     * @return the definition of that name, or null when the library has none.
     */
    Definition getDefinition(String definitionName);

    /**
     * @return the definitions of all microblocks in the library.
     */
    List<MicroblockDefinition> getAllMicroblocks();
}
