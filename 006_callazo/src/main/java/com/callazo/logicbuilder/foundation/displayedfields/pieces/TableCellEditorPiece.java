package com.callazo.logicbuilder.foundation.displayedfields.pieces;

/**
 * One cell of a table piece: its place in the grid and its content (the first child piece).
 */
public interface TableCellEditorPiece extends EditorDefinitionPiece {

    int getRow();

    void setRow(int row);

    int getColumn();
}
