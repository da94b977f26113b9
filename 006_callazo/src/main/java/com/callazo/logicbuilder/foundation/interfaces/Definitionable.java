package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Something made from a definition.
 */
public interface Definitionable {

    Definition getDefinition();
}
