package com.galvovo.model;

import java.util.Random;

/**
 * Instances of this class implement the column object (column header in DLX grid) of a particular matrix column.
 *
 */
public class ColumnObject extends DataObject
{
  /** Column index(starting with 0) in Dlx grid, NOT in the associated constraint. */
  public int ind;

  /** Number of columns sharing the minimum sum found by the last call of <code>getMinCol</code>. */
  public int simplicity = 0;

  /** Type of constraint */
  public DlxField.CONSTRAINT typ;

  /** Number of data objects in this column. */
  public int sum;

  /**
   * Creates a new column object with given position in the Dlx grid.
   * The associated constraint is given by <code>aType</code>.
   *
   * @param aLeft
   * The left neighbor of this new column object.
   *
   * @param aType
   * The type of constraint bound to this column.
   *
   * @param aIndex
   * Column position in the whole Dancing Link matrices (0 ..
   * <code>total columns - 1</code>).
   */
  public ColumnObject(final DataObject aLeft, final DlxField.CONSTRAINT aType,
                      final int aIndex)
  {
    // Constructor to initialize a column header
    super(aLeft, null);
    sum = 0;
    typ = aType;
    ind = aIndex;
  }

  /**
   * Covers the actual column (and all related rows) from access in doubly linked lists.<br/>
   * A column is covered by exclusion from the header's row and its up and down links for each row element in this column are
   * redirected to skip all associated row elements.<br/>
   * Instead of each row element, the column object sum value is decremented.
   */
  public void coverColumn()
  {
    // This column is removed from the column list
    r.l = l; // Element on the right includes the previous linkage of this column element
    // The column's own l and r are left untouched, which lets uncoverColumn relink it later.
    l.r = r; // Element on the left includes the next linkage of this column element
    // Rows are walked top-down here; uncoverColumn walks them bottom-up and each row
    // right-to-left, in the exact reverse order.
    for (DataObject lRow = d; lRow != this; lRow = lRow.d)
    {
      // For all rows having an entry in the considered column
      for (DataObject lColumn = lRow.r; lColumn != lRow; lColumn = lColumn.r)
      {
        // All row links must be skipped
        lColumn.d.u = lColumn.u;
        // The unlinked element keeps its own u and d, so uncoverColumn can put it back in the same
        // place.
        lColumn.u.d = lColumn.d;
        // Only the other elements of each row are unlinked, leaving the covered column's own
        // entries in place for the row walk.
        lColumn.c.sum -= 1;
      }
    }
  }

  /**
   * Gets the column with the minimum number of elements.
   *
   * @param aRandom
   * Information from outside to be more flexible how a referenced column is to be choosen, if multiple columns are
   * available.<br>
   * <code>null</code> means no random selection, the first of each equal list of selections is choosen.
   *
   * @return The minimum column to be filled up.
   */
  public ColumnObject getMinCol(final Random aRandom)
  {
    // This method is called on the root header, and its right neighbour is taken as the first
    // candidate.
    ColumnObject lResult = (ColumnObject) r;
    // The first column is accepted even when its sum is 0, because only the loop below skips empty
    // columns.
    int lMinSum = lResult.sum;
    int lNumberOfEqualLists = 1;
    ColumnObject c = (ColumnObject) lResult.r;
    while (c != this) // iterate through all columns
    {
      if (c.sum != 0)
      {
        if (c.sum < lMinSum) // Better simplicity value found?
        {
          lResult = c; // Take it as best column and forget the rest
          lMinSum = lResult.sum;
          lNumberOfEqualLists = 1; // Starts a new list of instances 
        }
        else if (c.sum == lMinSum)
        {
          // Possible new one as twin
          lNumberOfEqualLists += 1;
          if (aRandom != null)
          {
            // Select another one with probability 1/lNumberOfEqualLists.
            if (aRandom.nextInt(lNumberOfEqualLists) == 0)
            {
              lResult = c;
            }
          }
        }
      }
      c = (ColumnObject) c.r;
    }
    // This holds the number of columns tied at the final minimum, counting only ties found after
    // that minimum was last lowered.
    simplicity = lNumberOfEqualLists;
    return lResult;
  }

  /**
   * Gets the sum of all column elements in the DLX data matrix.
   *
   * @return
   *        The sum of all elements.
   */
  public int totalSum()
  {
    int lTotalSum = 0;
    // The loop starts at the root's right neighbour, so it covers only the columns still linked in
    // the header row.
    for (ColumnObject lCollumn = (ColumnObject) r; lCollumn != this; lCollumn = (ColumnObject) lCollumn.r)
    {
      lTotalSum += lCollumn.sum;
    }
    return lTotalSum;
  }

  /**
   * Restores the actual column from cover state.
   * This action is the reverse of <code>CoverColumn</code>. The restoration process must be in the
   * reverse order of covering, it is: Vertical links per row first, then the horizontal links of this column.
   */
  public void uncoverColumn()
  {
    for (DataObject lRow = u; lRow != this; lRow = lRow.u)
    {
      for (DataObject lColumn = lRow.l; lColumn != lRow; lColumn = lColumn.l)
      {
        // For all rows having an entry in the considered column
        lColumn.c.sum += 1;
        // Relinking happens after the sum is restored, in the reverse order of coverColumn, so
        // links are rebuilt exactly as they were.
        lColumn.d.u = lColumn;
        lColumn.u.d = lColumn;
      }
    }
    // This column is included to the column list
    r.l = this;
    // Relinking works only if columns are uncovered in the reverse order of covering.
    l.r = this;
  }
}
