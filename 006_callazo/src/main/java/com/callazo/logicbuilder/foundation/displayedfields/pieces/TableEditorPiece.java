/*
 * Holds a grid of table cells and turns it into a table UI object. Every child piece is expected
 * to be a TableCellEditorPiece whose row lies in 0..numberOfRows-1 and whose column lies in
 * 0..numberOfColumns-1. buildUIObject builds the first child of each non-empty cell and hands the
 * results to the interaction's createTable. The editing methods work on the child list in place.
 * moveCells reorders whole rows and renumbers them, sortCells orders cells by row then column, and
 * removeEmptyCells drops empty cells and unused rows and then shrinks the row count.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TableEditorPiece implements EditorDefinitionPiece
{
  /**
   * Each element is cast to TableCellEditorPiece by buildUIObject, moveCells, sortCells and
   * removeEmptyCells, so any other piece type throws ClassCastException. The list is sorted and
   * has elements removed in place, so it must be modifiable, and getChildPieces exposes this same
   * list.
   */
  private List<EditorDefinitionPiece> subComponents;
  /**
   * Sizes the row grid in moveCells and the usage map in removeEmptyCells. removeEmptyCells lowers
   * it to the number of rows still holding content.
   */
  private int numberOfRows;
  private int numberOfColumns;

  /**
   * Constructor for a table piece.
   *
   * @param subComponents  the subcomponents
   * @param numberOfRows   number of rows for the table
   * @param numberOfColumns number of columns for the table
   */
  public TableEditorPiece(List<EditorDefinitionPiece> subComponents,
                          int numberOfRows,
                          int numberOfColumns)
  {
    this.numberOfRows = numberOfRows;
    this.numberOfColumns = numberOfColumns;
    this.subComponents = subComponents;
  }

  /**
   * The row and column counts carry over unchanged; only the child list goes through the copy
   * utility with the deepCopy flag.
   */
  public EditorDefinitionPiece copy(boolean deepCopy)
  {
    return new TableEditorPiece(EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy),
                                numberOfRows,
                                numberOfColumns);
  }

  public List<EditorDefinitionPiece> getChildPieces()
  {
    return subComponents;
  }

  /**
   * Rows, columns and cells are not compared, so tables of different shapes still match. A null
   * argument throws NullPointerException.
   */
  public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp)
  {
    // anything of the same class is equivalent
    return obj.getClass() == getClass();
  }

  public int getNumberOfColumns()
  {
    return numberOfColumns;
  }

  public int getNumberOfRows()
  {
    return numberOfRows;
  }

  public Object buildUIObject(DisplayedFieldEditor editor,
                              ValueSetIdentifier valueSetIdentifier,
                              DisplayedFieldFactory.Interaction interaction,
                              List<DisplayedField> allDisplayedFields,
                              LockedFromUser lockedFromUser,
                              DesignTimeEnabled designTimeEnabled,
                              EquipmentClassification equipmentClassification)
  {
    List<TableCellInfo> tableCells = new ArrayList<TableCellInfo>();
    Iterator<EditorDefinitionPiece> cellIterator = getChildPieces().iterator();
    while (cellIterator.hasNext()) 
    {
      TableCellEditorPiece tableCell = (TableCellEditorPiece) cellIterator.next();
      // Cells with no children are skipped, and any children after the first are never built.
      if (!tableCell.getChildPieces().isEmpty()) {
        // the cell's first child is its content
        EditorDefinitionPiece cellContents = tableCell.getChildPieces().get(0);
        Object uiObject = cellContents.buildUIObject(editor,
                                                   valueSetIdentifier,
                                                   interaction,
                                                   allDisplayedFields,
                                                   lockedFromUser,
                                                   designTimeEnabled,
                                                   equipmentClassification);
        // A cell whose content builds to null is left out, so createTable can receive fewer
        // entries than there are cells.
        if (uiObject != null) {
            tableCells.add(new TableCellInfo(tableCell, uiObject));
        }
      }
    }

    return interaction.createTable(this, tableCells);
  }

  /**
   * Pairs a cell with its built UI object. Row and column are read from the cell on each call, so
   * a later setRow on the cell shows through.
   */
  public static class TableCellInfo
  {
    public TableCellEditorPiece tableCellEditorPiece;
    public Object uiObject;

    public TableCellInfo(TableCellEditorPiece tableCellEditorPiece, Object uiObject)
    {
      this.tableCellEditorPiece = tableCellEditorPiece;
      this.uiObject = uiObject;
    }

    public int getRow()
    {
      return tableCellEditorPiece.getRow();
    }

    public int getColumn()
    {
      return tableCellEditorPiece.getColumn();
    }
  }

  /**
   * Moves every row that holds at least one of the given cells, as whole rows, up (moveBefore) or
   * down; a cell's column never changes.
   */
  public void moveCells(List<TableCellEditorPiece> cellsToMove, boolean moveBefore)
  {
    List<TableCellEditorPiece[]> cellsAsListOfRows = getCellsAsListOfRows();
    List<TableCellEditorPiece[]> uniqueRows = getUniqueRows(cellsToMove, cellsAsListOfRows);

    ReorderableList<TableCellEditorPiece[]> reorderableList = new ReorderableList<TableCellEditorPiece[]>(cellsAsListOfRows);
    if (moveBefore) {
      reorderableList.moveUp(uniqueRows);
    } else {
      reorderableList.moveDown(uniqueRows);
    }

    // After the reorder, each cell's row becomes the index of its array in the list. Grid slots
    // with no cell are null and are skipped. For example, if rows [A, B, C] become [B, A, C], B's
    // cells get row 0 and A's cells get row 1.
    for (int row=0; row < reorderableList.size(); row++) {
      TableCellEditorPiece[] tableCellEditorPieces = reorderableList.get(row);
      if (tableCellEditorPieces != null) {
        for (int column = 0; column < tableCellEditorPieces.length; column++) {
          TableCellEditorPiece tableCellEditorPiece = tableCellEditorPieces[column];
          if (tableCellEditorPiece != null) {
            tableCellEditorPiece.setRow(row);
          }
        }
      }
    }
  }

  private List<TableCellEditorPiece[]> getCellsAsListOfRows()
  {
    // Builds a numberOfRows by numberOfColumns grid of nulls, then drops each cell into its slot.
    // A cell outside those bounds throws an index exception, and two cells at the same position
    // leave only the later one.
    List<TableCellEditorPiece[]> cells = new ArrayList<TableCellEditorPiece[]>(numberOfRows);
    for (int index=0; index < numberOfRows; index++) {
      cells.add(new TableCellEditorPiece[numberOfColumns]);
    }
    Iterator<EditorDefinitionPiece> iterator = subComponents.iterator();
    while (iterator.hasNext()) {
      TableCellEditorPiece tableCellEditorPiece = (TableCellEditorPiece) iterator.next();
      TableCellEditorPiece[] row = cells.get(tableCellEditorPiece.getRow());
      row[tableCellEditorPiece.getColumn()] = tableCellEditorPiece;
    }
    return cells;
  }

  private List<TableCellEditorPiece[]> getUniqueRows(List<TableCellEditorPiece> sourceEditorDefinitionPieces,
                                       List<TableCellEditorPiece[]> rows)
  {
    List<TableCellEditorPiece[]> selectedRows = new ArrayList<TableCellEditorPiece[]>();

    Iterator<TableCellEditorPiece> iterator = sourceEditorDefinitionPieces.iterator();
    while (iterator.hasNext()) {
      TableCellEditorPiece tableCellEditorPiece = iterator.next();
      TableCellEditorPiece[] row = rows.get(tableCellEditorPiece.getRow());
      // Arrays compare by identity here, so several selected cells on one row add that row once,
      // in the order the row is first seen.
      if (!selectedRows.contains(row)) {
        selectedRows.add(row);
      }
    }
    return selectedRows;
  }

  public void sortCells()
  {
    // Sorts the shared list in place. For example, cells at (1,0), (0,2) and (0,1) end up as
    // (0,1), (0,2), (1,0).
    Collections.sort(subComponents, new Comparator<EditorDefinitionPiece>()
    {
      public int compare(EditorDefinitionPiece o1, EditorDefinitionPiece o2)
      {
        TableCellEditorPiece c1 = (TableCellEditorPiece) o1;
        TableCellEditorPiece c2 = (TableCellEditorPiece) o2;

        Integer row1 = new Integer(c1.getRow());
        Integer row2 = new Integer(c2.getRow());

        if (!row1.equals(row2)) {
          return row1.compareTo(row2);
        }

        Integer column1 = new Integer(c1.getColumn());
        Integer column2 = new Integer(c2.getColumn());

        return column1.compareTo(column2);
      }
    });
  }

  public void removeEmptyCells()
  {
    int trueRowCount = 0;

    // map from row to number of cells with contents
    HashMap<Integer, Integer> rowUsageMap = new HashMap<Integer, Integer>(numberOfRows);

    // Every row starts at zero, so a row holding only empty cells, or no cells at all, is still
    // counted as unused and removed.
    for (int row=0;row<numberOfRows;row++) {
      rowUsageMap.put(new Integer(row), new Integer(0));
    }

    Iterator<EditorDefinitionPiece> iterator = subComponents.iterator();
    while (iterator.hasNext())
    {
      TableCellEditorPiece tableCellEditorPiece = (TableCellEditorPiece) iterator.next();
      if (isCellEffectivelyEmpty(tableCellEditorPiece))
      {
        iterator.remove();
      } else  {
        // increment 'usage count' for row
        Integer rowInteger = new Integer(tableCellEditorPiece.getRow());
        // A cell whose row is outside 0..numberOfRows-1 has no entry here, so usages is null and
        // intValue throws NullPointerException.
        Integer usages = rowUsageMap.get(rowInteger);
        usages = new Integer(usages.intValue() + 1);
        rowUsageMap.put(rowInteger, usages);
      }
    }

    Object[] rowUsageArray = rowUsageMap.keySet().toArray();
    // Removing a row moves every higher row down by one, so a row number taken from the map stays
    // correct only if no lower row was removed before it. The key array is therefore walked from
    // its end. Example: with usage {0:2, 1:0, 2:1}, row 2 is counted, row 1 is removed and its
    // row-2 cells become row 1, row 0 is counted, and numberOfRows becomes 2.
    for (int index=rowUsageArray.length-1; index >= 0; index--)
    {
      Integer row = (Integer) rowUsageArray[index];
      Integer usages = rowUsageMap.get(row);
      if (usages.intValue() == 0) {
        removeAllCellsOnRow(row);
      } else {
        trueRowCount++;
      }
    }
    // Only rows are compacted; numberOfColumns keeps its value even if a column is left empty.
    numberOfRows = trueRowCount;
  }

  /**
   * A cell counts as empty when it has no children, or when its single child is a checkbox spacer
   * or a RowPiece with no display name key and no children. Two or more children always count as
   * content.
   */
  private boolean isCellEffectivelyEmpty(TableCellEditorPiece tableCellEditorPiece)
  {
    if (tableCellEditorPiece.getChildPieces().isEmpty()) 
    {
      return true;
    }

    if (tableCellEditorPiece.getChildPieces().size() > 1) {
      return false;
    }

    EditorDefinitionPiece editorDefinitionPiece = tableCellEditorPiece.getChildPieces().get(0);
    // The class must match exactly, so a subclass of the spacer counts as content.
    if (editorDefinitionPiece.getClass() == CheckBoxSpacerEditorPiece.class) {
      return true;
    }

    if (editorDefinitionPiece.getClass() == RowPiece.class)
    {
      RowPiece rowPiece = (RowPiece)editorDefinitionPiece;
      if ((rowPiece.getDisplayNameKey() == null) && (rowPiece.getChildPieces().isEmpty()))
      {
        return true;
      }
    }

    return false;
  }

  private void removeAllCellsOnRow(int rowToRemove)
  {
    Iterator<EditorDefinitionPiece> iterator = subComponents.iterator();
    while (iterator.hasNext())
    {
      TableCellEditorPiece tableCellEditorPiece = (TableCellEditorPiece) iterator.next();
      int currentRow = tableCellEditorPiece.getRow();
      // Example: removing row 1 from rows 0..3 drops its cells and renumbers rows 2 and 3 to 1 and
      // 2, so the row numbers stay gap-free.
      if (currentRow == rowToRemove) {
        iterator.remove();
      } else if (currentRow > rowToRemove) {
        tableCellEditorPiece.setRow(currentRow-1);
      }
    }
  }
}
