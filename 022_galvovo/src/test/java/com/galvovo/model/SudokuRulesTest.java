/*
 * Exercises TableModelImpl, DlxField and Messages directly, with no window. model() loads a puzzle
 * string through Grids.parse, setting only its non-free cells. message() reads the shared
 * SudokuUIModel.SUMO message document, so each message check sees the last message written by the
 * calls just before it. The SUMO validation flag is shared state too, and the solver test sets it
 * back to false before it ends.
 */
package com.galvovo.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovo.Grids;
import com.galvovo.properties.Messages;
import com.galvovo.uimodel.SudokuUIModel;
import com.galvovo.uimodel.TableModelImpl;

import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

/** Rules and error paths of the model classes, without a window. */
class SudokuRulesTest {

    /**
     * 81 characters, row by row, with '.' for a free cell; SOLUTION is the grid the solver is
     * expected to produce from it.
     */
    static final String PUZZLE =
            "53..7....6..195....98....6.8...6...34..8.3..17...2...6.6....28....419..5....8..79";
    static final String SOLUTION =
            "534678912672195348198342567859761423426853791713924856961537284287419635345286179";

    static TableModelImpl model(String s) {
        TableModelImpl tm = new TableModelImpl();
        int[][] g = Grids.parse(s);
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++)
                if (g[r][c] != 0)
                    tm.setValueAt(g[r][c], r, c);
        return tm;
    }

    static String message() throws BadLocationException {
        Document d = SudokuUIModel.SUMO.getMessageDoc();
        return d.getText(0, d.getLength());
    }

    @Test
    void conflictsInRowColumnAndBlockAreFlaggedOnBothCells() {
        TableModelImpl tm = new TableModelImpl();
        tm.setValueAt(5, 0, 0);
        assertFalse(tm.isPossibleValue(5, 0, 8), "row");
        assertFalse(tm.isPossibleValue(5, 8, 0), "column");
        assertFalse(tm.isPossibleValue(5, 2, 2), "block");
        assertTrue(tm.isPossibleValue(5, 3, 3));
        assertTrue(tm.makeValidation());

        tm.setValueAt(5, 1, 1);     // same block
        assertFalse(tm.makeValidation());
        assertFalse(((CellValue) tm.getValueAt(0, 0)).isValid());
        assertFalse(((CellValue) tm.getValueAt(1, 1)).isValid());
        tm.setValueAt(null, 1, 1);
        assertTrue(tm.makeValidation());
        assertTrue(((CellValue) tm.getValueAt(0, 0)).isValid());
    }

    @Test
    void undoRestoresCandidatesTrimmedByTheStepAndANewStepDropsRedo() throws Exception {
        TableModelImpl tm = new TableModelImpl();
        // The arguments are read as digit 4 at row 0, column 5; getCandidates below is zero-based,
        // so digit 4 sits at index 3.
        tm.toggleCandidateAt(4, 0, 5);
        tm.setValueAt(4, 0, 0);     // trims candidate 4 of (0,5) in the same step
        assertFalse(((CellValue) tm.getValueAt(0, 5)).hasCandidates());
        tm.undo();
        assertTrue(tm.isCellEmpty(0, 0));
        assertTrue(((CellValue) tm.getValueAt(0, 5)).getCandidates()[3]);
        assertEquals("Undo: step 2 of 2 undone.", message());

        // With the toggle and this new set, history holds 2 steps: the undone set of 4 was dropped
        // as redo.
        tm.setValueAt(7, 8, 8);     // a new step after an undo: nothing left to redo
        tm.redo();
        assertEquals("Nothing left to redo (2 steps).", message());
        assertTrue(tm.isCellEmpty(0, 0));
        // The first undo removes the 7 and the second undoes the toggle, which is why (0,5) has no
        // candidates afterwards; the third finds nothing left to undo.
        tm.undo();
        tm.undo();
        tm.undo();
        assertEquals("Nothing left to undo (2 steps).", message());
        assertFalse(((CellValue) tm.getValueAt(0, 5)).hasCandidates());
    }

    @Test
    void fixedCellsKeepTheirValueOnSetAndReset() {
        TableModelImpl tm = model(PUZZLE);
        tm.fixStartSudoku();
        // (0,0) holds the given 5 and is fixed, so the 9 is ignored; (0,2) is free, so the 4 lands
        // and resetModel clears it again.
        tm.setValueAt(9, 0, 0);
        tm.setValueAt(4, 0, 2);
        assertEquals(5, ((CellValue) tm.getValueAt(0, 0)).getValue());
        tm.resetModel();
        assertEquals(5, ((CellValue) tm.getValueAt(0, 0)).getValue());
        assertTrue(tm.isCellEmpty(0, 2));
        CellValue filled = (CellValue) tm.getValueAt(0, 1);
        // (0,1) already holds a digit, so toggling a candidate there adds none.
        filled.toggleCandidate(2);
        assertFalse(filled.hasCandidates());
        // Unlike resetModel, clearModel removes the fixed digits as well and drops the fixed
        // state.
        tm.clearModel();
        assertEquals(0, tm.getNumVals());
        assertFalse(tm.isFixed());
    }

    @Test
    void solverFindsTheOneSolutionAndRejectsBadGrids() throws Exception {
        DlxField dlx = new DlxField(9);
        TableModelImpl tm = model(PUZZLE);
        assertTrue(dlx.setupSolution(tm));
        assertTrue(dlx.solve(tm));
        assertArrayEquals(Grids.parse(SOLUTION), Grids.digits(tm));
        assertFalse(dlx.solveStep(tm, false), "nothing left to fill in");
        assertTrue(dlx.solve(tm), "a full grid stays solved");

        // Keeping only the first 40 characters leaves too few givens, so the solver refuses the
        // grid.
        TableModelImpl open = model(PUZZLE.substring(0, 40) + ".".repeat(41));
        assertFalse(dlx.setupSolution(open));
        assertEquals("The grid has more than one solution.", message());

        // Two 5s side by side in row 0 clash, so setupSolution refuses the grid.
        TableModelImpl clash = model("55" + ".".repeat(79));
        assertFalse(dlx.setupSolution(clash));
        SudokuUIModel.SUMO.setValidateOnRun(false);
        assertFalse(dlx.solve(clash));      // the second 5 differs from the known solution
        assertEquals("The grid is not valid.", message());
        assertFalse(((CellValue) clash.getValueAt(0, 1)).isValid());
        assertTrue(SudokuUIModel.SUMO.isValidateSelected(), "a wrong digit turns validation on");
        assertNull(dlx.nextValue(clash));
        // Resets the shared flag that solve switched on, so later tests start with validation off.
        SudokuUIModel.SUMO.setValidateOnRun(false);
    }

    @Test
    void messagesMarkMissingKeysAndTurnLineBreaksIntoHtml() {
        // A missing key comes back wrapped in exclamation marks, not as null.
        assertEquals("!No.such.key!", Messages.getString("No.such.key"));
        assertEquals("<html><p align='center'>PDF files are written<br>with the iText library.</p></html>",
                Messages.getHtml("AboutPanel.iText", SwingConstants.CENTER));
        // One lookup builds the key of another, so this checks that the level name and the title
        // key resolve together.
        assertEquals("Sudoku - Ultra easy",
                Messages.getString("FileHandler.Sudoku - " + Messages.getString("BookPanel.LevelUltraEasy")));
    }
}
