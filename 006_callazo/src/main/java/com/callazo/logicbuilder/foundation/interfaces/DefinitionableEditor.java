package com.callazo.logicbuilder.foundation.interfaces;

/**
 * An editor that adds or changes a thing made from a definition.
 */
public interface DefinitionableEditor {

    /** What the editor tells of its edits from now on. */
    void setInteraction(com.callazo.logicbuilder.foundation.services.EditorInteraction interaction);
}
