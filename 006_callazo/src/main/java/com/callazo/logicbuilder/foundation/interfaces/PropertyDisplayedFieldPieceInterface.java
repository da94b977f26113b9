/*
 * Declares a displayed field piece tied to a property Path, exposing read-only-markable and
 * value-set-overridable flags plus a setter for the first.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;

public interface PropertyDisplayedFieldPieceInterface extends DisplayedFieldPiece {
    boolean isReadOnlyMarkable();

    void TOOLS_ONLY_setReadOnlyMarkable(boolean readOnly);

    Path getPropertyPath();

    boolean isValueSetOverridable();
}
