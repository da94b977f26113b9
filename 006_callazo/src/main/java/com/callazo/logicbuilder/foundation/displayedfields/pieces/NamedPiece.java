package com.callazo.logicbuilder.foundation.displayedfields.pieces;

/**
 * A piece of a property page shown with a name.
 */
public interface NamedPiece extends EditorDefinitionPiece {

    /**
     * @return the resource key of the name.
     */
    String getDisplayNameKey();
}
