package com.callazo.logicbuilder.foundation.displayedfields.pieces;

/**
 * A set of columns on a property page.
 */
public class ColumnSetEditorPiece {
}
