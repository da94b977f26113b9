package com.galvovo.uimodel;

import com.galvovo.model.CellValue;
import com.galvovo.properties.Messages;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The table model. Connects the model of the cell value (which handles candidate marks) with the
 * view of the whole table.
 *
 */
public class TableModelImpl extends AbstractTableModel {
	/**
	 * Holds the 9x9 grid, candidate marks and an undo/redo history for one puzzle.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * afterImages[i] is the copy of the edited cell after step i; beforeImages[i] holds the dirty
	 * cells as they were before step i. Both lists stay the same length.
	 */
	Vector<CellValue> afterImages = null;
	Vector<Vector<CellValue>> beforeImages = null;
	boolean complete = false;
	Vector<CellValue> currentTransaction = null;
	// A temporary cell value used for validation calculations.
	CellValue cv = new CellValue();

	boolean fixed = false;
	/**
	 * Count of steps applied; steps at or above this index are redo steps.
	 */
	int imagePosition = 0; // current Undo/redo position
	/**
	 * Digit last given to markPossibleCells, reapplied after each edit, undo and redo; 0 or less
	 * marks nothing.
	 */
	int markValue = 0;

	private String levelString;

	/** All values in the SUDOKU table. Index the table via [row] [col]. */
	CellValue[][] vals = new CellValue[9][9];

	/**
	 * Instantiates a new table model implementation. All values and structures are
	 * initialized.
	 */
	public TableModelImpl() {
		super();
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				// Each cell knows its own row and column, which undo and redo use to find where a
				// stored image belongs.
				vals[r][c] = new CellValue(r, c, null);
			}
		}
		beforeImages = new Vector<Vector<CellValue>>(); // dirty CellValue images
		afterImages = new Vector<CellValue>(); // final value for each step
		imagePosition = 0;
	}

	// BEGIN_TABLEMODEL interface methods
	/**
	 * Clear all entries in the table. The isFixed is erased.
	 */
	public void clearModel() {
		clearModel(true);
	}

	/**
	 * Clears all entries. The refresh flag tells whether a table refresh is
	 * requested (update).
	 *
	 * @param refresh whether a display refresh is done.
	 */
	public void clearModel(boolean refresh) {
		fixed = false;
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				vals[r][c].clear();
			}
		}
		complete = false;
		if (refresh) {
			fireTableDataChanged();
		}
	}

	/**
	 * Fix start sudoku. All values that are presently in the table will be fixed.
	 */
	public void fixStartSudoku() {
		fixed = true;
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				vals[r][c].fixValue();
			}
		}
		// Fixing starts a new puzzle, so the history is dropped; imagePosition is not reset here.
		beforeImages = new Vector<Vector<CellValue>>(); // dirty CellValue images
		afterImages = new Vector<CellValue>(); // final value for each step
		fireTableDataChanged();
	}

	/*
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(final int col) {
		return Integer.class;
	}

	/*
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		// The grid is square, so rows and columns both count 9.
		return vals.length;
	}

	/**
	 * Gets the level string that describes the SUDOKU level.
	 *
	 * @return the level string
	 */
	public String getLevelString() {
		return levelString;
	}

	/**
	 * Gets the number of not empty table entries. The number of entries is the
	 * number of visible entries.
	 *
	 * @return the number of not empty cells.
	 */
	public int getNumVals() {
		int countVals = 0;
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				if (!vals[r][c].isEmpty()) {
					countVals++;
				}
			}
		}
		return countVals;
	}

	/*
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return vals.length;
	}

	public CellValue[][] getVals() {
		return vals;
	}

	/**
	 * Gets the value at [row/column].
	 *
	 * @param row    specifies the position as row.
	 * @param column specifies the position as column.
	 *
	 * @return the value the CellValue on position (row, col). If the position is
	 *         not in range, null is returned.
	 */
	public Object getValueAt(int row, int column) {
		// Out-of-range positions give null instead of an index exception.
		if (0 <= row && row < 9 && 0 <= column && column < 9) {
			return vals[row][column];
		}
		return null;
	}

	/**
	 * Checks if is the cell (row, column) empty.
	 *
	 * @param col the column number.
	 * @param row the column row value.
	 * 
	 * @return true, if the cell is empty.
	 */
	public boolean isCellEmpty(int row, int col) {
		return vals[row][col].isEmpty();
	}

	/**
	 * Checks if the table is complete. A table is complete, if the table has no
	 * empty entries.
	 *
	 * @return true if all cells are not empty.
	 */
	public boolean isComplete() {
		complete = true;
		// Stops at the first empty cell; the result is also kept in complete for showInvalid.
		for (int c = 0; complete && c < 9; c++) {
			for (int r = 0; complete && r < 9; r++) {
				if (vals[r][c].isEmpty()) {
					complete = false;
				}
			}
		}
		return complete;
	}

	public boolean isFixed() {
		return fixed;
	}

	/**
	 * Checks whether the specified (row, col)- position could have the value 'value'
	 * in a valid table. The table is used to check, whether 'value' is not already
	 * set in either row, column or block.
	 *
	 * @param value the value entry
	 * @param row   the row number
	 * @param col   the column number
	 * 
	 * @return true if the specified row/col is free of conflicts
	 */
	// (value represents a number (1..9) to check)
	public boolean isPossibleValue(int value, int row, int col) {
		boolean possible = true;
		// Reuses one scratch cell, so this method is not reentrant or thread safe.
		cv.clear();
		cv.setValue(value);
		for (int k = 0; k < 9; k++) {
			if (k != col) { // check row
				if (!cv.isCompatible(vals[row][k])) {
					possible = false;
					break;
				}
			}
			if (k != row) { // check col
				if (!cv.isCompatible(vals[k][col])) {
					possible = false;
					break;
				}
			}
			// check block
			int rr = (k / 3) + (row / 3) * 3;
			int cc = (k % 3) + (col / 3) * 3;
			if (rr != row || cc != col) {
				if (!cv.isCompatible(vals[rr][cc])) {
					possible = false;
					break;
				}
			}
		}
		return possible;
	}

	/**
	 * =============================== Validate Work with the values
	 * ===============================
	 *
	 * @return true, if the SUDOKU table is valid.
	 */
	public boolean isValid() {
		for (int c = 0; c < 9; c++) {
			for (int r = 0; r < 9; r++) {
				if (!vals[r][c].isValid()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Calculates and sets the valid flag on each non-empty table cell that is to
	 * be checked (used by rendering).
	 *
	 * @return true, if it is valid
	 */
	public boolean makeValidation() {
		boolean valid = true;
		for (int row = 0; row < 9; row++) {
			for (int colomn = 0; colomn < 9; colomn++) {
				// Only non-empty cells that checkValid marks as checkable get a new valid flag;
				// others keep theirs.
				if (vals[row][colomn].checkValid() && !vals[row][colomn].isEmpty()) {
					vals[row][colomn].setValid(isPossibleValue(vals[row][colomn].getValue(), row, colomn));
					// Keeps false once any cell fails while still updating every remaining cell.
					valid = valid ? vals[row][colomn].isValid() : valid;
				}
			}
		}
		if (valid) {
			// Called for its side effect of setting complete, which showInvalid reads.
			isComplete(); // calculate complete such that it will be available when valid is returned...
		}
		return valid;
	}

	/**
	 * Marks all empty cells that could hold the given value; all other cells are
	 * unmarked. Refresh the display.
	 *
	 * @param aValue the mark as value that should be marked.
	 */
	public void markPossibleCells(int aValue) {
		markValue = aValue;
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				// A cell is marked only when it is empty and the digit fits its row, column and
				// block.
				vals[r][c].setMarked(aValue > 0 && isPossibleValue(aValue, r, c) && isCellEmpty(r, c));
			}
		}
		fireTableDataChanged();
	}

	/**
	 * Remove the mark from the whole table. Refresh the display.
	 */
	public void unmarkTable() {
		setTableMarked(false);
	}

	/**
	 * Marks the whole table.
	 */
	public void markTable() {
		setTableMarked(true);
	}

	/**
	 * Sets the marked state of all table cells.
	 *
	 * @param aValue true to mark all cells, false to unmark them.
	 */
	public void setTableMarked(boolean aValue) {
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				vals[r][c].setMarked(aValue);
			}
		}
		fireTableDataChanged();
	}

	/**
	 * ================== Undo / Redo ================ precondition: start value
	 * must be set.
	 */
	public void redo() {
		// Redo applies only the stored after image of the edited cell, then recomputes validation
		// and trims candidates from it.
		boolean canRedo = imagePosition >= 0 && imagePosition < beforeImages.size();
		if (canRedo) {
			CellValue entry = afterImages.get(imagePosition);
			vals[entry.getRow()][entry.getCol()].setAll(entry);
			// Recalc
			makeValidation();
			updateAllCandidates(false);
			imagePosition++;
			// Advancing first means the message shows the count of steps now applied.
			markPossibleCells(markValue); // curr position holds the next redo, may hold earlier undo
			SudokuUIModel.SUMO
					.message(String.format(Messages.getString("TableModelImpl.redo"), imagePosition, afterImages.size())); //$NON-NLS-1$
		} else {
			SudokuUIModel.SUMO.message(
					String.format(Messages.getString("TableModelImpl.allRedosDone"), afterImages.size())); //$NON-NLS-1$
		}

	}

	/**
	 * Reset model. Resets all table values.
	 */
	public void resetModel() {
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				vals[r][c].reset();
			}
		}
		fireTableDataChanged();
	}

	/**
	 * ================================================== <br>
	 * = Actions ======================================== <br>
	 * ================================================== <br>
	 * Calculates all possible entries for all empty cells in the sudoko table
	 * and copies the result in the Cellvalue's candidate row. Sets all boolean
	 * fields according the possible value.
	 *
	 * @param enable If true: Generate all possible candidates in all empty entries. If false:
	 *               clear all candidates from all table entries.
	 */
	public void setAllCandidates(boolean enable) {
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				if (enable) {
					// The isEmpty test in the loop condition skips filled cells, leaving their
					// candidates untouched.
					for (int i = 1; vals[r][c].isEmpty() && i < 10; i++) {
						vals[r][c].setCandidate(i, isPossibleValue(i, r, c));
					}
				} else {
					vals[r][c].clearCandidates();
				}
			}
		}
		fireTableDataChanged();
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	/**
	 * Sets the level string. Precondition: The parameter value is a displayable
	 * string.
	 *
	 * @param levelString the level string
	 */
	public void setLevelString(String levelString) {
		this.levelString = levelString;
	}

	/**
	 * Sets the value at [row, col] to 'value' as one undoable step. If the value
	 * is not a number, the cell is cleared. Afterwards the table is validated and
	 * conflicting candidates are removed.
	 *
	 */
	public void setValueAt(Object aValue, int row, int col) {
		startTransaction();
		try {
			// Any text that is not an integer, or a null value, falls into the catch and clears
			// the cell.
			Integer val = new Integer(aValue.toString());
			vals[row][col].setValue(val);
		} catch (Exception e) {
			vals[row][col].setValue(null);
		}
		// Validation and candidate trimming run inside the transaction so the cells they change
		// are recorded in the same undo step.
		makeValidation();
		updateAllCandidates(true);
		stopTransaction(row, col);
		// Runs after the transaction closes, so mark changes are not part of the undo step.
		markPossibleCells(markValue);
		fireTableDataChanged();
	}

	/**
	 * --------------- Show Validate --------------- <br>
	 * <p>
	 * Refer to description and action for validate flag state.
	 * </p>
	 * 
	 * @return true, if is show invalid
	 * 
	 */
	public boolean showInvalid() {
		// Conflicts are shown while validation is on, or once the grid has been found complete.
		return SudokuUIModel.SUMO.isValidateSelected() || complete;
	}

	private void startTransaction() {
		currentTransaction = new Vector<CellValue>();
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				vals[r][c].startTransaction();
			}
		}
		// throw away following 'beforeImage's
		while (imagePosition < beforeImages.size()) {
			beforeImages.remove(beforeImages.size() - 1);
			afterImages.remove(afterImages.size() - 1);
		}
	}

	private void stopTransaction(int row, int col) {
		// Copies the edited cell after the change so redo can restore it without the before
		// images.
		afterImages.add(new CellValue(vals[row][col]));
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				CellValue cv = vals[r][c];
				if (cv.isDirty()) {
					// Only cells changed during the step are stored, so undo restores just those.
					currentTransaction.add(cv.getBeforeImage());
				}
				cv.stopTransaction();
			}
		}
		beforeImages.add(currentTransaction);
		// A new step is always the last one, so nothing is left to redo.
		imagePosition = beforeImages.size();
	}

	/**
	 * Toggles the candidate 'digit' at (row, col) as one undoable step.
	 */
	public void toggleCandidateAt(int digit, int row, int col) {
		startTransaction();
		vals[row][col].toggleCandidate(digit);
		stopTransaction(row, col);
	}

	public void undo() {
		// Undo restores every stored before image of the step, then revalidates; candidates are
		// not trimmed.
		boolean canUndo = imagePosition > 0 && imagePosition <= beforeImages.size();
		if (canUndo) {
			imagePosition--;
			currentTransaction = beforeImages.get(imagePosition);
			for (Iterator<CellValue> ci = currentTransaction.iterator(); ci.hasNext();) {
				CellValue entry = ci.next();
				vals[entry.getRow()][entry.getCol()].setAll(entry);
			}
			makeValidation();
			markPossibleCells(markValue);
			SudokuUIModel.SUMO
					.message(String.format(Messages.getString("TableModelImpl.undo"), imagePosition + 1, beforeImages.size())); //$NON-NLS-1$
		} else {
			SudokuUIModel.SUMO.message(
					String.format(Messages.getString("TableModelImpl.allUndosDone"), beforeImages.size())); //$NON-NLS-1$
		}
	}

	/**
	 * Removes every candidate of an empty cell that is in conflict with existing
	 * table entries.
	 *
	 * @param forced not used
	 */
	public void updateAllCandidates(boolean forced) {
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				if (vals[row][col].isEmpty() && vals[row][col].hasCandidates()) {
					boolean[] canBe = vals[row][col].getCandidates();
					for (int i = 1; i < 10; i++) {
						// Candidates are kept in a zero-based array, so digit i sits at index i -
						// 1.
						if (canBe[i - 1] && !isPossibleValue(i, row, col)) {
							vals[row][col].setCandidate(i, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Entry point for validation. Makes complete validation.
	 *
	 * @return true, if is valid.
	 */
	public boolean validateTM() {
		boolean valid = makeValidation();
		this.fireTableDataChanged();
		return valid;
	}
}
