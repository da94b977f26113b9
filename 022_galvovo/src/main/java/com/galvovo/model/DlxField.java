package com.galvovo.model;

import com.galvovo.properties.Messages;
import com.galvovo.uimodel.SudokuUIModel;
import com.galvovo.uimodel.TableModelImpl;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * This class implements the central algorithms for solving the puzzle and to generate random puzzles. It is based on
 * an exact cover formulation of the sudoku, solved with dancing links.
 */
public class DlxField
{
    public static boolean DEBUG = System.getenv("DEBUG") != null;

    /**
     * This enum represents the different constraints, which are stored in the columns of the matrix.
     */
    public enum CONSTRAINT
    {
        Block, Column, Filled, Head, Row
    };

    /**
     * This enum represents the different levels the actual sudoku may have.
     */
    enum LEVEL
    {
        easy, evil, hard, medium, ultraEasy
    };

    /**
     * This enum controls the run of the algorithm, mostly stopping it.
     */
    enum SOLSTATE
    {
        MoreSolutions, NoSolution, OneSolution, Timeout;

        public boolean finished()
        {
            return this == MoreSolutions || this == Timeout;
        }

        public boolean isSolved()
        {
            return this == OneSolution || this == MoreSolutions;
        }

        public boolean isTimeout()
        {
            return this == Timeout;
        }

        public boolean isUnique()
        {
            return this == OneSolution;
        }

        public SOLSTATE nextState()
        {
            if (this == NoSolution)
                return OneSolution;
            if (this == OneSolution)
                return MoreSolutions;
            return this;
        }
    };

    /**
     * This class describes a level for the Sudoku field. The different requirements are described with the values for a
     * level.
     */
    class Level
    {
        public int lower;
        public int lowRoutes;
        public boolean multiple;
        boolean random;
        public int upper;
        public int upRoutes;

        /**
         * Constructs a random level, empty constructor.
         */
        Level()
        {
            this(0, 0, false, 0, 0);
            random = true;
        }

        /**
         * Constructs and instance according to the given values.
         * 
         * @param lower
         * @param upper
         * @param multiple
         * @param lowRoutes
         * @param upRoutes
         */
        Level(final int lower, final int upper, final boolean multiple,
                final int lowRoutes, final int upRoutes)
        {
            setValues(lower, upper, multiple, lowRoutes, upRoutes);
            random = false;
        }

        /**
         * Checks, if the given parameters point to a state which fulfills the level restrictions.
         * 
         * @param state The actual state.
         * @return true, if the actual state is related to this level.
         */
        boolean hasLevel(final FieldState state)
        {
            boolean result =
                    state.numSet <= upper && state.routes <= upRoutes
                            && multiple == (state.multiples > 0);

            if (result && !sameAs(LEV_EVIL) && !sameAs(LEV_HARD)
                    && lower < state.numSet && lowRoutes < state.routes)
                result = rand.nextBoolean();

            return result;
        }

        /**
         * Initializes the level. A random level picks an arbitrary level.
         */
        void init()
        {
            if (random)
            {
                final Level l = allLevels[rand.nextInt(allLevels.length)];
                setValues(l.lower, l.upper, l.multiple, l.lowRoutes, l.upRoutes);
            }
        }

        /**
         * Checks, if the new state is better in regard of the level than the current state.
         * 
         * @param current The current state which has been put in before.
         * @param cand The new state.
         * @return true, if the new state is better than the current state.
         */
        boolean isBetter(final FieldState current, final FieldState cand)
        {
            boolean result;

            boolean pref =
                    cand.numSet < current.numSet ? true : cand.numSet == current.numSet ? cand.routes <= current.routes
                            : false;

            if (sameAs(LEV_EVIL))
                // take the next useful state in regard of multiplicity
                result = pref & (cand.multiples >= 1 || cand.multiples >= current.multiples);
            else
                result = pref & cand.multiples == 0;
            return result;
        }

        /**
         * Checks, if this level has the same values as the given level.
         */
        private boolean sameAs(final Level l)
        {
            return this == l || (lower == l.lower && upper == l.upper && multiple == l.multiple
                    && lowRoutes == l.lowRoutes && upRoutes == l.upRoutes);
        }

        /**
         * Sets the values within an object.
         */
        private void setValues(final int lower, final int upper,
                final boolean multiple, final int lowRoutes, final int upRoutes)
        {
            this.lower = lower;
            this.upper = upper;
            this.multiple = multiple;
            this.lowRoutes = lowRoutes;
            this.upRoutes = upRoutes;
        }

    }

    /**
     * A small helper class which describes the current state of the solving algorithm.
     */
    private class FieldState
    {
        int multiples; // number of decisions between several candidates
        int numSet; // number of set rows
        int routes; // number of path, how often an entry is under consideration
        Random rand = null;
        SOLSTATE solState = SOLSTATE.NoSolution;
        int totalSum;

        /**
         * Constructs an object with default values for the members (NoSolution...).
         */
        FieldState()
        {
            set(0, 0, null, 0, SOLSTATE.NoSolution, h.totalSum());
        }

        /**
         * Constructs an object based on the values of the given state.
         * 
         * @param st The state with the default values.
         */
        FieldState(final FieldState st)
        {
            set(st);
        }

        /**
         * Sets the values of the members according to the parameters. The multiples, the routes and the solution state
         * are set to 0, 0 and NoSolution.
         * 
         * @param numSet
         * @param rand
         */
        void init(final int numSet, final Random rand)
        {
            set(0, numSet, rand, 0, SOLSTATE.NoSolution, h.totalSum());
        }

        /**
         * Increments the number of set rows (one more line is filled).
         * 
         * @return The next filled set.
         */
        FieldState next()
        {
            final FieldState state = new FieldState(this);
            state.numSet++;
            return state;
        }

        /**
         * Sets the internal variables to the given state.
         * 
         * @param state The new internal states.
         */
        void set(final FieldState state)
        {
            set(state.multiples, state.numSet, state.rand, state.routes,
                    state.solState, state.totalSum);
        }

        /**
         * Sets the values of the members according to the parameters.
         * 
         * @param multiples
         * @param numSet
         * @param rand
         * @param routes
         * @param solState
         * @param totalSum
         */
        void set(final int multiples, final int numSet, final Random rand,
                final int routes, final SOLSTATE solState, final int totalSum)
        {
            this.multiples = multiples;
            this.numSet = numSet;
            this.rand = rand;
            this.routes = routes;
            this.solState = solState;
            this.totalSum = totalSum;
        }

        /**
         * Returns a representation of the internal state as a string.
         * 
         * @return The representation as a string.
         */
        public String toString()
        {
            return "State=" + solState + " multiples=" + multiples
                    + " totalSum=" + h.totalSum() + " numSet=" + numSet
                    + " routes=" + routes;
        }
    }

    private Level actLevel;

    private DataObject[] doCovered = null;
    private DataObject[] doSolOne = null;
    private DataObject[] doSolTwo = null;
    private ColumnObject h;
    public int iterations; // iterations in the main algorithm (reduceMatrix)
    private final Level LEV_EASY = new Level(27, 34, false, 850, 1200);
    private final Level LEV_EVIL = new Level(0, 24, true, 0, 600);
    private final Level LEV_HARD = new Level(0, 24, false, 0, 700);
    private final Level LEV_MEDIUM = new Level(24, 27, false, 550, 850);
    private final Level LEV_RANDOM = new Level();
    private final Level LEV_ULTRA_EASY =
            new Level(34, 44, false, 1200, Integer.MAX_VALUE);
    private Level[] allLevels =
            new Level[] { LEV_ULTRA_EASY, LEV_EASY, LEV_MEDIUM, LEV_HARD,
                         LEV_EVIL };
    private int maxIterations;

    private int order = 9;

    private FieldState pState = null;
    private Random rand = new Random();
    private Vector<DataObject> vProblem = new Vector<DataObject>();
    private Vector<DataObject> vSolution = new Vector<DataObject>();
    private Vector<DataObject> vWorkPuzzle = new Vector<DataObject>();
    private FieldState wState = null;

    private String levelString;

    /**
     * Constructs an object and initializes the complete sudoku matrix.
     * 
     * @param nOrder The order of the matrix.
     */
    public DlxField(final int nOrder)
    {
        this.order = nOrder;
        initMatrix();
        wState = new FieldState();
        pState = new FieldState();
        vSolution = new Vector<DataObject>();
        maxIterations = Integer.MAX_VALUE;
        levelRandom();
    }

    /**
     * Copies the values from "from" array to the "to" array.
     * 
     * @param from The starting vector (source).
     * @param to The end vector (destination).
     */
    private void copyDataObjectArray(final DataObject[] from,
            final DataObject[] to)
    {
        if (from == null || to == null)
            return;
        for (int i = 0; i < from.length && i < to.length; i++)
            to[i] = from[i];
    }

    /**
     * Creates a new sudoku, which is unique. The Algorithm builds up a complete sudoku and begins to reduce the number
     * of entries by selecting an empty entry and checking, how many solutions the reduced grid may have.
     * 
     * @param signalProgress Communicate the progress of this method to the GUI (progress bar).
     * @return true, if the sudoku is unique.
     */
    private boolean createSudoku(final boolean signalProgress)
    {
        int level = 0;
        long timeMax = 0;
        boolean ready = false;
        final long timeStart = System.currentTimeMillis();

        actLevel.init();

        // evil sudokus get more time
        timeMax = timeStart + (actLevel.sameAs(LEV_EVIL) ? 1500 : 1000);

        vProblem = new Vector<DataObject>();

        pState.routes = Integer.MAX_VALUE;
        pState.numSet = order * order;

        if (signalProgress)
            SudokuUIModel.SUMO.initProgressModel(0,
                    (int) (timeMax - timeStart));

        while (!ready && System.currentTimeMillis() < timeMax)
        {
            level++;

            if (signalProgress)
                SudokuUIModel.SUMO.setProgress((int) (System.currentTimeMillis() - timeStart));
            // building up new matrix
            wState.init(0, rand);

            // constraint for the timeout of reduceMatrix

            maxIterations = 2 * order * order;
            iterations = 0;
            reduceMatrix(new FieldState(wState));
            // found solution
            if (wState.solState.isSolved())
            {
                fixSolution();

                vWorkPuzzle.clear();

                ready = reduceSolution(timeMax);
            }
        }
        maxIterations = Integer.MAX_VALUE;

        testPuzzle(vProblem);
        fixSolution();

        return ready;
    }

    /**
     * Creates a new sudoku table. The given table should be empty. The user can select a message regarding a unique or
     * ambiguous created sudoku by the signalUnique flag.
     * 
     * @param sudokuTableModel The table model, where the sudoku grid is shown.
     * @param signalUnique An indicator, whether the GUI should get unique and ambiguous sudoku message.
     * 
     * @return Yields true, if the created problem is unique.
     */
    public boolean createSudoku(final TableModelImpl sudokuTableModel,
            final boolean signalUnique)
    {
        boolean result;

        sudokuTableModel.clearModel(false);
        result = createSudoku(signalUnique);
        if (!result)
            result = pState.solState.isUnique();

        for (final DataObject dobj : vProblem)
        {
            DataObject doRun = dobj;

            while (doRun.c.typ != CONSTRAINT.Row)
                doRun = doRun.r;
            sudokuTableModel.setValueAt(doRun.r.r.c.ind, doRun.c.ind,
                    doRun.r.c.ind);
        }
        sudokuTableModel.setLevelString(levelString);
        if (pState.multiples == 0)
            SudokuUIModel.SUMO.message(String.format(
                    Messages.getString("DlxField.NewSudoku"), pState.numSet)); //$NON-NLS-1$
        else
            SudokuUIModel.SUMO.message(String.format(
                    Messages.getString("DlxField.NewMultiple"), pState.numSet, //$NON-NLS-1$
                    pState.multiples));
        return result;
    }

    /**
     * Copies the last found solution into the solution vector.
     */
    private void fixSolution()
    {
        final boolean emptySolution = vSolution.size() == 0;

        for (int i = 0; i < doSolOne.length; i++)
            if (emptySolution)
                vSolution.add(doSolOne[i]);
            else
                vSolution.set(i, doSolOne[i]);
    }

    /**
     * Initializes the sudoku matrix to order x order * order rows. We have order * order entries each must contain one
     * of the order number from 1 to order.
     * 
     * In order to have 1D number we create a customized object for the DLX.
     */
    private void initMatrix()
    {
        doCovered = new DataObject[order * order];
        doSolOne = new DataObject[order * order];
        doSolTwo = new DataObject[order * order];

        h = new ColumnObject(null, CONSTRAINT.Head, -1);

        ColumnObject prev = h;
        final ColumnObject[][] pFilled = new ColumnObject[order][order];
        final ColumnObject[][] pRow = new ColumnObject[order][order];
        final ColumnObject[][] pColumn = new ColumnObject[order][order];
        final ColumnObject[][] pBlock = new ColumnObject[order][order];

        int x, y;

        for (x = 0; x < order; x++)
            for (y = 0; y < order; y++)
                pFilled[x][y] = prev = new ColumnObject(prev, CONSTRAINT.Filled,
                        -1);

        for (x = 0; x < order; x++)
            for (y = 0; y < order; y++)
                pRow[x][y] = prev = new ColumnObject(prev, CONSTRAINT.Row, y);

        for (x = 0; x < order; x++)
            for (y = 0; y < order; y++)
                pColumn[x][y] = prev = new ColumnObject(prev, CONSTRAINT.Column,
                        y);

        for (x = 0; x < order; x++)
            for (y = 0; y < order; y++)
                pBlock[x][y] = prev = new ColumnObject(prev, CONSTRAINT.Block,
                        x + 1);

        int row, col, cand;
        final int sub = (int) Math.sqrt(order);
        for (row = 0; row < order; row++)
            for (col = 0; col < order; col++)
                for (cand = 0; cand < order; cand++)
                {
                    final int ind = sub * (row / sub) + (col / sub);
                    // vector of cells of the sudoku
                    DataObject temp;

                    temp = new DataObject(null, pFilled[row][col]);
                    temp = new DataObject(temp, pRow[cand][row]);
                    temp = new DataObject(temp, pColumn[cand][col]);
                    new DataObject(temp, pBlock[cand][ind]);
                }
    }

    /**
     * Initializes the level according to the Sudoku book.
     */
    public void levelEasy()
    {
        actLevel = LEV_EASY;
        levelString = Messages.getString("BookPanel.LevelEasy"); //$NON-NLS-1$
        SudokuUIModel.SUMO.message(Messages.getString("DlxField.LevelSet") //$NON-NLS-1$
                + levelString);
    }

    /**
     * Initializes the level according to the Sudoku book.
     */
    public void levelEvil()
    {
        actLevel = LEV_EVIL;
        levelString = Messages.getString("BookPanel.LevelEvil"); //$NON-NLS-1$
        SudokuUIModel.SUMO.message(Messages.getString("DlxField.LevelSet") //$NON-NLS-1$
                + levelString);
    }

    /**
     * Initializes the level according to the Sudoku book.
     */
    public void levelHard()
    {
        actLevel = LEV_HARD;
        levelString = Messages.getString("BookPanel.LevelHard");
        SudokuUIModel.SUMO.message(Messages.getString("DlxField.LevelSet") //$NON-NLS-1$
                + levelString);
    }

    /**
     * Initializes the level according to the Sudoku book.
     */
    public void levelMedium()
    {
        actLevel = LEV_MEDIUM;
        levelString = Messages.getString("BookPanel.LevelMedium"); //$NON-NLS-1$
        SudokuUIModel.SUMO.message(Messages.getString("DlxField.LevelSet") //$NON-NLS-1$
                + levelString);
    }

    /**
     * Initializes a random level.
     */
    public void levelRandom()
    {
        actLevel = LEV_RANDOM;
        levelString = Messages.getString("BookPanel.LevelRandom");
        SudokuUIModel.SUMO.message(Messages.getString("DlxField.LevelSet") //$NON-NLS-1$
                + levelString);
    }

    /**
     * Initializes the level according to the Sudoku book.
     */
    public void levelUltraEasy()
    {
        actLevel = LEV_ULTRA_EASY;
        levelString = Messages.getString("BookPanel.LevelUltraEasy");
        SudokuUIModel.SUMO.message(Messages.getString("DlxField.LevelSet") //$NON-NLS-1$
                + levelString);
    }

    /**
     * Returns the next value for the work sudoku. The value can be determined by the elements of the current solution.
     * 
     * @param sudokuTableModel The table model for the work sudoku.
     * 
     * @return The next value for this table model.
     */
    public CellValue nextValue(final TableModelImpl sudokuTableModel)
    {
        CellValue cVal = null;

        if (!tableModel2WorkPuzzle(sudokuTableModel))
            return null;

        iterations = 0;
        maxIterations = Integer.MAX_VALUE;
        testPuzzle(vWorkPuzzle);
        if (wState.solState.isSolved() && vWorkPuzzle.size() < doSolOne.length)
        {
            DataObject doRun = doSolOne[vWorkPuzzle.size()];

            while (doRun.c.typ != CONSTRAINT.Row)
                doRun = doRun.r;

            cVal =
                    new CellValue(doRun.c.ind, doRun.r.c.ind,
                            doRun.r.r.c.ind);
        }
        return cVal;
    }

    /**
     * Initializes the solution vector to run the investigations for the implemented function calls. The table model
     * indicates, that we need to start from an empty matrix.
     * 
     * @return True, if the sudoku grid in the table has a unique solution.
     */
    public boolean setupSolution(final TableModelImpl sudokuTableModel)
    {
        boolean success = false;

        if (!sudokuTableModel.makeValidation())
            return success;
        final CellValue[][] vals = sudokuTableModel.getVals();

        vWorkPuzzle.clear();
        for (ColumnObject cObj = (ColumnObject) h.r; cObj != h; cObj =
                (ColumnObject) cObj.r)
            if (cObj.typ == CONSTRAINT.Row)
            {
                final int row = cObj.ind;
                for (DataObject dObj = cObj.d; dObj != cObj; dObj = dObj.d)
                {
                    final int col = dObj.r.c.ind;
                    final int digit = dObj.r.r.c.ind;
                    final Integer nval = vals[row][col].getValue();

                    if (nval != null && nval.intValue() == digit)
                        vWorkPuzzle.add(dObj);
                }
            }
        if (testPuzzle(vWorkPuzzle))
        {
            fixSolution();
            success = true;
        }
        else
            SudokuUIModel.SUMO.message(Messages.getString(wState.solState.isSolved() ? "DlxField.MoreThanOneSolution" //$NON-NLS-1$
                    : "DlxField.GridInvalid")); //$NON-NLS-1$
        return success;
    }

    /**
     * Does a reduction of the matrix, which essentially removes a row and a column belonging to this row from the
     * matrix and tries the next low iteration.
     * 
     * @param state The inherited state for the solving algorithm.
     * 
     * @return The solution state.
     */
    private SOLSTATE reduceMatrix(final FieldState state)
    {
        if (h.r == h)
        {
            state.solState = state.solState.nextState();
            if (state.solState.finished())
                copyDataObjectArray(doSolOne, doSolTwo);
            // arrive here only at the final state
            copyDataObjectArray(doCovered, doSolOne);
            wState.set(state);
        }
        else
        {
            // we need to get out due to a timeout
            if (++iterations >= maxIterations)
            {
                state.solState = SOLSTATE.Timeout;
                wState.solState = SOLSTATE.Timeout;
                return state.solState;
            }
            // continue only while the search is not finished
            if (!state.solState.finished())
            {
                // pick a column (in order to reduce the search space)
                // or a range of columns
                final ColumnObject cMin = h.getMinCol(state.rand);

                if (cMin.d == cMin)
                    return state.solState;

                if (cMin.sum > 1)
                    state.multiples++;
                else
                    state.routes += h.simplicity;

                // completely remove this column and all connected rows
                cMin.coverColumn();
                DataObject dRow = cMin.d;
                // loop over all rows of the column
                while (dRow != cMin && !state.solState.finished())
                {
                    doCovered[state.numSet] = dRow;
                    for (DataObject dCol = dRow.r; dCol != dRow; dCol = dCol.r)
                        // remove all columns (= units like row, column, square,
                        // filled) of this element
                        dCol.c.coverColumn();
                    // recursion
                    // consider the next higher level
                    state.solState = reduceMatrix(state.next());
                    // recover this row from the matrix
                    for (DataObject dCol = dRow.l; dCol != dRow; dCol =
                            dCol.l)
                        dCol.c.uncoverColumn();

                    // with a random generator stop at anything but NoSolution
                    if (state.rand != null
                            && wState.solState != SOLSTATE.NoSolution)
                        break;
                    // take the next row below
                    dRow = dRow.d;
                }
                // recover the deleted column
                cMin.uncoverColumn();
            }
        }
        return state.solState;
    }

    /**
     * Find a puzzle in terms of the level constraints by randomly deleting entries in the given solution vector.
     * 
     * @param timeMax The time when the algorithm should stop.
     * 
     * @return Yields true, if an unique sudoku can be found, which complies with the constraints.
     */
    private boolean reduceSolution(final long timeMax)
    {
        final Vector<DataObject> vSol =
                new Vector<DataObject>(vSolution);
        final Vector<DataObject> vDelOrder =
                new Vector<DataObject>(vSolution);

        // limit the number of iterations the DLX is allowed to run
        maxIterations = 5 * order * order;

        do
        {
            // pick a random row and remove it from vSol
            final DataObject do1 = vDelOrder.remove(rand.nextInt(vDelOrder.size()));
            vSol.remove(do1);

            // find if the modified matrix has a unique solution
            testPuzzle(vSol);

            if (wState.solState.isTimeout() && vSol.size() > order / 2)
                return false;
            // ambiguous or timed out, push back the removed element
            if (wState.solState.finished()
                    || (vSol.size() == actLevel.lower + 1 && actLevel.multiple && wState.multiples < 1))
                vSol.add(do1);
            // puzzle is solved uniquely
            else if (wState.solState.isUnique())
                if (vProblem.size() == 0 || actLevel.isBetter(pState, wState))
                {
                    vProblem.clear();
                    vProblem.addAll(vSol);
                    pState.set(wState);
                }
        }
        while (vDelOrder.size() > 0
                && !actLevel.hasLevel(pState)
                && vSol.size() - vDelOrder.size() < actLevel.upper
                && System.currentTimeMillis() < timeMax);
        return actLevel.hasLevel(pState) && pState.solState.isUnique();
    }

    private void setDataObject(final DataObject dbDel)
    {
        dbDel.c.coverColumn();

        for (DataObject dbCol = dbDel.r; dbCol != dbDel; dbCol = dbCol.r)
            dbCol.c.coverColumn();
    }

    /**
     * Copies the found solution to the GUI model.
     * 
     * @param sudokuTableModel The GUI representation of the sudoku.
     * @return The table model with the sudoku grid after loading the solution.
     */
    public TableModelImpl solutionToModel(final TableModelImpl sudokuTableModel)
    {
        for (final DataObject dobj : vSolution)
        {
            DataObject doRun = dobj;

            while (doRun.c.typ != CONSTRAINT.Row)
                doRun = doRun.r;
            sudokuTableModel.setValueAt(doRun.r.r.c.ind, doRun.c.ind,
                    doRun.r.c.ind);
        }
        return sudokuTableModel;
    }

    /**
     * Solve the given sudoku by setting the unknown values to complete the sudoku.
     * 
     * @param sudokuTableModel The sudoku to solve.
     * @return Yields true, if the sudoku was solved.
     */
    public boolean solve(final TableModelImpl sudokuTableModel)
    {
        CellValue cVal = null;

        do
        {
            cVal = nextValue(sudokuTableModel);
            if (cVal != null)
                ((CellValue) sudokuTableModel.getValueAt(
                        cVal.getRow(), cVal.getCol())).set(cVal);

        }
        while (cVal != null && !sudokuTableModel.isComplete());
        SudokuUIModel.SUMO.message(Messages.getString(sudokuTableModel.isComplete() ? "DlxField.SolutionFound" //$NON-NLS-1$
                : "DlxField.GridInvalid")); //$NON-NLS-1$
        sudokuTableModel.fireTableDataChanged();

        return sudokuTableModel.isComplete();
    }

    /**
     * Solves a single step
     * 
     * @param sudokuTableModel The table model containing the target data.
     * @param showHint Indicates, whether only a hint should be displayed (if possible).
     * @return true, if the function was successful. It becomes false, if the sudoku cannot be solved or the sudoku
     *         grid is corrupted.
     */
    public boolean solveStep(final TableModelImpl sudokuTableModel,
            final boolean showHint)
    {
        boolean isValid = tableModel2WorkPuzzle(sudokuTableModel);
        final boolean onTheFly = SudokuUIModel.SUMO.isValidateSelected();
        CellValue cVal = null;

        if (vWorkPuzzle.size() == 9 * 9)
            return false;

        String message = "DlxField.GridInvalid"; //$NON-NLS-1$

        if (isValid)
        {
            maxIterations = Integer.MAX_VALUE;
            testPuzzle(vWorkPuzzle);
            if (wState.solState.isSolved())
            {
                int multiples = wState.multiples;
                DataObject doRun = doSolOne[vWorkPuzzle.size()];

                while (doRun.c.typ != CONSTRAINT.Row)
                    doRun = doRun.r;

                // check, if the decision causes later more paths to find a
                // solution
                if (multiples > 0)
                {
                    vWorkPuzzle.add(doRun);
                    testPuzzle(vWorkPuzzle);
                    multiples -= wState.multiples;
                }

                cVal = (CellValue) sudokuTableModel.getValueAt(
                        doRun.c.ind, doRun.r.c.ind);

                if (!showHint)
                {
                    cVal.setValue(doRun.r.r.c.ind);
                    message = multiples > 0 ? "DlxField.DecisionValueByProgram" : "DlxField.ValueSetByProgram";
                }
                else
                    message = multiples > 0 ? "DlxField.DecisionHint" : "DlxField.Hint";
                cVal.setMarked(true);
                sudokuTableModel.fireTableDataChanged();
            }
            else
                isValid = false;
        }
        else
        {
            sudokuTableModel.fireTableDataChanged();
            SudokuUIModel.SUMO.setValidateOnRun(onTheFly);
        }
        SudokuUIModel.SUMO.message(Messages.getString(message));
        return isValid;
    }

    /*
     * This method translates the table model into a vector of data objects, that we need to put it into the workPuzzle.
     */
    private boolean tableModel2WorkPuzzle(final TableModelImpl sudokuTableModel)
    {
        boolean isValid = true;

        vWorkPuzzle.clear();

        for (final DataObject dObj : vSolution)
        {
            DataObject doRun = dObj;
            while (doRun.c.typ != CONSTRAINT.Row)
                doRun = doRun.r;
            final CellValue cVal = (CellValue) sudokuTableModel.getValueAt(doRun.c.ind, doRun.r.c.ind);

            if (cVal.isEmpty() || cVal.getValue().intValue() != doRun.r.r.c.ind)
                if (cVal.isEmpty())
                    continue;
                else
                {
                    // we have a wrong value in the sudoku field
                    if (!sudokuTableModel.showInvalid())
                        SudokuUIModel.SUMO.toggleValidateOnRun();

                    cVal.setValid(false);
                    isValid = false;
                }
            else
                vWorkPuzzle.add(dObj);
        }
        return isValid;
    }

    /**
     * Checks, if the puzzle generated by the vector of DataObjects has a unique solution.
     * 
     * @param vElem The given puzzle as a vector of DataObjects.
     * @return Yields true, if the puzzle described by vElem has a unique solution.
     */
    private boolean testPuzzle(final Vector<DataObject> vElem)
    {
        iterations = 0;
        wState.init(0, null);

        for (final DataObject temp : vElem)
        {
            // cover the given entries
            setDataObject(temp);
            doCovered[wState.numSet++] = temp;
        }

        reduceMatrix(new FieldState(wState));

        // collapse the matrix again
        for (int i = vElem.size() - 1; i >= 0; i--)
            unsetDataObject(vElem.get(i));

        wState.numSet = vElem.size();

        return wState.solState.isUnique();
    }

    private void unsetDataObject(final DataObject dbDel)
    {
        for (DataObject dbCol = dbDel.l; dbCol != dbDel; dbCol = dbCol.l)
            dbCol.c.uncoverColumn();
        dbDel.c.uncoverColumn();
    }
}
