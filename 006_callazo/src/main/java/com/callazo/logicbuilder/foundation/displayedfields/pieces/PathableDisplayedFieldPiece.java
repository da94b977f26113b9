package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.interfaces.Path;

/**
 * A displayed field piece that shows the property at a path.
 */
public interface PathableDisplayedFieldPiece extends DisplayedFieldPiece {

    Path getPropertyPath();

    /**
     * Points the piece at another path (for example after the property was found elsewhere).
     */
    void correctPropertyPath(Path path);
}
