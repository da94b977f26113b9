package com.galvovo.model;

/**
 * Each instance of this class carries all relevant data for one single variable cell of the sudoku grid.
 * It holds as well the row and the column of its position in the grid.
 *
 */
public class CellValue
{

  /** Holds the saved state before a transaction to permit a rollback to this saved state. */
  private CellValue beforeImage = null;

  /** Holds the actual set of ruled out candidates for the value of this cell.
   * Note: <code>candidates[k]</code> is <code>true</code> if the value <code>k+1</code> is possible for this cell, else it is ruled out.
   */
  private boolean[] candidates = new boolean[9];

  /** The column of this cell (starting with 0). */
  private int col;

  /** Holds, whether this cell was changed or not.
   * Only meaningful, if this cell has a before image of a transaction.
   */
  private boolean dirty = false;

  /** Is this cell read only (a given cell) or not? */
  private boolean isFixed = false;

  /** Is this cell marked (highlighted), when user clicked on it? */
  private boolean isMarked = false;

  /** Is this cell valid from puzzle point of view (ignoring any solutions)? */
  private boolean isValid = true;

  /** The row of this cell (starting with 0). */
  private int row;

  /** The cell's actual value. */
  private Integer value = null;

  /**
   * Default constructor, which defines an empty, not fixed and valid cell.
   */
  public CellValue()
  {
    clear();
  }

  /**
   * A copy constructor: Makes a copy of the given cell.
   * @param aSource
   *          A cell to copy.
   */
  public CellValue(CellValue aSource)
  {
    // Field initialisers have already run, so the cleared state from this() is fully overwritten
    // by setAll, which copies value, position, marking, fixation and candidates.
    this();
    setAll(aSource);
  }

  /**
   * Constructor, which sets at once all required values.
   *
   * @param aRow
   *          The row of this cell (starting with 0).
   * @param aCol
   *          The column of this cell (starting with 0).
   * @param aValue
   *          The initial value of this cell. May be <code>null</code>.
   */
  public CellValue(final int aRow, final int aCol, final Integer aValue)
  {
    // The value is assigned directly rather than through setValue, so checkValid is not run and
    // isValid stays true even for a value outside 1..9.
    this();
    row = aRow;
    col = aCol;
    value = aValue;
  }

  /**
   * When the value is filled: check its correctness (in the range 1..9).
   *
   * @return
   *          <code>false</code>, if the given value does not pass a simple test for its correctness.
   *          Otherwise <code>true</code>.
   */
  public boolean checkValid()
  {
    if (value == null)
    {
      isValid = true;
    }
    else
    {
      final int lTmpValue = value.intValue();
      // Only 1..9 pass; 0 and 10 both make the cell invalid.
      isValid = (lTmpValue > 0) && (lTmpValue < 10);
    }
    return isValid;
  }

  /**
   * Clears this cell, making it valid, clearing its value, candidate list and its fixation status.
   */
  public void clear()
  {
    // Unfixing must come first, because setValue ignores any change while the cell is fixed and
    // the value would otherwise survive the clear.
    setFixed(false);
    setValid(true);
    setValue(null);
    clearCandidates();
  }

  /**
   * Clears the actual set of ruled out candidates.
   */
  public void clearCandidates()
  {
    for (int i = 0; i < candidates.length; i++)
    {
      candidates[i] = false;
    }
  }

  /**
   * Debugging helper: Gets a string, which contains all relevant member data of this cell in one string.
   *
   * @return The result String.
   */
  public String debugString()
  {
    return "(row,col,value)=(" + row + "," + col + "," + toString() + ")";
  }

  /**
   * Fixes the actual value. After calling this method, the value is read only and cannot be overwritten.
   */
  public void fixValue()
  {
    if (value != null)
    {
      isFixed = true;
    }
  }

  /**
   * Gets the before image of this cell. It is the saved state of this cell before a transaction started.
   *
   * @return The before image of this cell.
   */
  public CellValue getBeforeImage()
  {
    return beforeImage;
  }

  /**
   * Gets the actual set of ruled out candidates.<br/>
   * Note: <code>candidates[k]</code> is <code>true</code> if the value <code>k+1</code> is possible for this cell, else it
   * is ruled out.
   *
   * @return The actual array of ruled out candidates. No copy is done!
   */
  public boolean[] getCandidates()
  {
    return candidates;
  }

  /**
   * Gets the column of this cell (starting with 0).
   *
   * @return The column of this cell.
   */
  public int getCol()
  {
    return col;
  }

  /**
   * Gets the row of this cell (starting with 0).
   *
   * @return The row of this cell.
   */
  public int getRow()
  {
    return row;
  }

  /**
   * Gets the cell's actual value.
   *
   * @return The cell's actual value.
   */
  public Integer getValue()
  {
    return value;
  }

  /**
   * Does an empty cell have at least one candidate or is it completely masked?
   * @return
   *        <code>true</code>, if this cell has at least one candidate, otherwise <code>false</code>.
   */
  public boolean hasCandidates()
  {
    // Returns false for a filled cell too, since every setValue call wipes the candidate list.
    boolean isOK = false;
    for (final boolean l : candidates)
    {
      isOK |= l;
    }
    return isOK;
  }

  /**
   * Does this cell's value clash with the given other cell? <br/>
   * Note: Assumes, that both relevant cells are set valid. It tests only on non-empty values.
   *
   * @param aOtherCell
   *          A cell to check for compatibility with this cell.
   * @return
   *      <code>true</code>, if this cell is compatible with the given other cell.
   */
  public boolean isCompatible(final CellValue aOtherCell)
  {
    // Only the other cell is checked for emptiness; if this cell is empty and the other is filled,
    // equals(null) gives false and the pair counts as compatible.
    return aOtherCell.isEmpty() || !aOtherCell.getValue().equals(value);
  }

  /**
   * Is this cell free of any value?
   *
   * @return <code>true</code>, if this cell has not at all a value, otherwise <code>false</code>.
   */
  public boolean isEmpty()
  {
    return value == null;
  }

  /**
   * Is the actual cell fixed or non-fixed?
   *
   * @return <code>true</code>, if the actual cell is fixed (read-only), else <code>false</code>.
   */
  public boolean isFixed()
  {
    return isFixed;
  }

  /**
   * Is this cell marked (highlighted), when user clicked on it?
   *
   * @return <code>true</code>, if this cell is marked, else <code>false</code>.
   */
  public boolean isMarked()
  {
    return isMarked;
  }

  /**
   * Is this cell valid from puzzle point of view (ignoring any solutions)?
   *
   * @return <code>true</code>, if this cell is valid, else <code>false</code>.
   */
  public boolean isValid()
  {
    return isValid;
  }

  /**
   * Resets the actual cell, if it is not fixed, otherwise nothing happens.
   * Affected data are flagged valid, and its value is cleared.
   */
  public void reset()
  {
    if (!isFixed)
    {
      setValid(true);
      setValue(null);
    }
  }

  /**
   * Sets the data of this cell with the given cell.
   *
   * @param aSource
   *          A cell to copy.
   */
  public void set(final CellValue aSource)
  {
    // The cell is unfixed first so that setValue below can take the source value; fixation is
    // copied last, once the value is in place.
    setFixed(false);
    // Validity is not copied here, but setValue recomputes it from the copied value.
    setRow(aSource.row);
    setCol(aSource.col);
    setMarked(aSource.isMarked);
    // This also clears this cell's candidates, so setAll must copy candidates afterwards or they
    // would be lost.
    setValue(aSource.value);
    setFixed(aSource.isFixed);
  }

  /**
   * Sets all data of this cell with the given cell.
   *
   * @param aSource
   *          A cell to copy.
   */
  public void setAll(final CellValue aSource)
  {
    set(aSource);
    // Must follow set(), because set() clears the candidate list through setValue.
    setCandidates(aSource);
  }

  /**
   * Sets the candidate with the given value in candidate list.
   *
   * @param aValue
   *          Candidate value to set (1..9).
   * @param aStatus
   *          If <code>true</code>, then the candidate is included otherwise it is excluded.
   */
  public void setCandidate(final int aValue, final boolean aStatus)
  {
    // A filled cell can never gain a candidate; a request to include one is turned into an
    // exclusion.
    final boolean lStatus = aStatus & isEmpty();
    final int lIdx = aValue - 1;
    // Values outside 1..9 are silently ignored rather than rejected.
    if (lIdx >= 0)
    {
      if (lIdx < candidates.length)
      {
        // The dirty flag is only touched on a real change, so setting a candidate to its current
        // state does not mark the cell changed.
        if (candidates[lIdx] != lStatus)
        {
          candidates[lIdx] = lStatus;
          setDirty();
        }
      }
    }
  }

  /**
   * Sets all candidates with the given cell's candidates.
   *
   * @param aSource
   *          A cell, whose candidate list is to copy.
   */
  private void setCandidates(final CellValue aSource)
  {
    for (int i = 0; i < candidates.length; i++)
    {
      candidates[i] = aSource.candidates[i];
    }
    // The cell is marked dirty whenever a transaction is open, even if the copied candidates equal
    // the old ones.
    setDirty();
  }

  /**
   * Sets the column of this cell (its position in grid).
   *
   * @param aCol
   *          The column to set (starting with 0).
   */
  public void setCol(final int aCol)
  {
    col = aCol;
  }

  /**
   * Sets the state whether this cell is fixed (read-only) or not.
   *
   * @param aFixed
   *          to decide whether this cell is fixed or not.
   */
  public void setFixed(final boolean aFixed)
  {
    isFixed = aFixed;
  }

  /**
   * Sets the status of this cell marked or not marked, which means: This cell was clicked (selected) or not.
   *
   * @param aMarked
   *          <code>true</code>, if this cell is clicked (selected), otherwise <code>false</code>.
   */
  public void setMarked(final boolean aMarked)
  {
    isMarked = aMarked;
  }

  /**
   * Sets the row of this cell (its position in grid).
   *
   * @param aRow
   *          The row to set (starting with 0).
   */
  public void setRow(final int aRow)
  {
    row = aRow;
  }

  /**
   * Sets this cell to valid or invalid.
   *
   * @param aValid
   *          <code>true</code> sets this cell valid, else invalid (<code>false</code>).
   */
  public void setValid(final boolean aValid)
  {
    if (isValid != aValid)
    {
      isValid = aValid;
      setDirty();
    }
  }

  /**
   * Sets the value of this cell.
   *
   * @param aValue
   *          The value to set. Must be 1 to 9. May be <code>null</code>.
   */
  public void setValue(final Integer aValue)
  {
    // A fixed cell keeps its value, validity and candidates; only clear() and set() lower the flag
    // first so that a value can be replaced.
    if (isFixed)
    {
      // Ignore any value setting
    }
    else
    {
      // A new Integer is built so the stored object is never the caller's instance.
      value = aValue == null ? null : new Integer(aValue.intValue());
      checkValid();
      // Writing or erasing a value always drops all candidates.
      clearCandidates();
      setDirty();
    }
  }

  /**
   * Assumes the actual cell is changed, if it has a before image. Otherwise the change status does nothing.
   */
  private void setDirty()
  {
    // With no transaction open this resets dirty to false instead of leaving it unchanged, so
    // changes outside a transaction are never recorded.
    dirty = beforeImage != null;
  }

  /**
   * Starts a data change transaction.
   * The current state is saved to a before image, and tools are reset.
   */
  public void startTransaction()
  {
    // The snapshot is taken by the copy constructor, so it has no before image of its own and
    // nested transactions are not kept.
    beforeImage = new CellValue(this);
    dirty = false;
  }

  /**
   * Stops the transaction. Saved transaction data are invalidated.
   */
  public void stopTransaction()
  {
    beforeImage = null;
    dirty = false;
  }

  /**
   * Toggle the given candidate, i.e. include it, when it was excluded or vice versa.
   *
   * @param aCandidate
   *          A candidate to toggle (1..9).
   */
  public void toggleCandidate(final int aCandidate)
  {
    // Unlike setCandidate, toggling is a no-op on a filled cell and for numbers outside 1..9.
    if (isEmpty() && (aCandidate > 0) && (aCandidate <= candidates.length))
    {
      final int lIdx = aCandidate - 1;
      candidates[lIdx] = !candidates[lIdx];
      setDirty();
    }
  }

  /**
   * Creates the actual value as string.
   * It uses for an empty value a blank to permit a better formating.
   *
   * @return The actual value as string or one blank, if no value is assigned.
   */
  @Override
  public String toString()
  {
    return value == null ? " " : value.toString();
  }

  /**
   * Has this cell some changed values?
   *
   * @return <code>true</code>, if data has changed, else <code>false</code>.
   */
  public boolean isDirty()
  {
    return dirty;
  }
}
