package com.callazo.logicbuilder.foundation.displayedfields.pieces;

/**
 * One column of a column set on a property page.
 */
public class ColumnPiece {
}
