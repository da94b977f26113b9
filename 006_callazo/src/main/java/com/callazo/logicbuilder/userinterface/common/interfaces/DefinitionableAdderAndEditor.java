package com.callazo.logicbuilder.userinterface.common.interfaces;

import com.callazo.logicbuilder.foundation.interfaces.Definition;

/**
 * What adds new items of a definition to the logic page shown (and lets the user place them).
 */
public interface DefinitionableAdderAndEditor {

    /** Starts adding an item of the definition; nothing for null. */
    void addFromDefinition(Definition definition);
}
