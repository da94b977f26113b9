package com.callazo.logicbuilder.foundation.interfaces;

/**
 * An editor that adds or changes a thing made from a definition.
 */
public interface DefinitionableEditor {
}
