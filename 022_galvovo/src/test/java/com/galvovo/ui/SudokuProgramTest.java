/*
 * Starts the whole Sudoku program once in the static setup and finds its frame, grid table and
 * table model. Each test then drives the menus, toolbar, grid keys and dialogs as a user would. It
 * checks the results in the model, in the shared message document of SUMO, or in files written to
 * the temp directory. All tests share the one running frame and its state, so tests that pick a
 * level set it back to Random at the end. Puzzle checks rely on Grids for the digits, consistency
 * and solution counts. Modal dialogs are opened through later and answered from the test thread
 * with waitFor and withFile.
 */
package com.galvovo.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.galvovo.Grids;
import com.galvovo.model.CellValue;
import com.galvovo.uimodel.SudokuUIModel;
import com.galvovo.uimodel.TableModelImpl;
import com.lowagie.text.pdf.PdfReader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the program, started through Sudoku.main and driven through its menus, toolbar,
 * grid and dialogs (needs a display, e.g. Xvfb). Where a file dialog opens, the test stands in
 * for the user: it puts a file name into the program's own FileHandler and closes it.
 */
class SudokuProgramTest {

    /**
     * Shared by all tests: these are assigned only in start and never reset, so the grid, mode and
     * colours one test leaves behind are what the next test finds.
     */
    static Sudoku frame;
    static SudokuTable table;
    static TableModelImpl tm;
    /**
     * Stays null unless a splash window was still showing when main returned, since it is read
     * only once, right after that call.
     */
    static Dimension splashSize;

    /**
     * Static, so one directory serves every test; each test writes its own file names into it.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // A failed assumption skips the whole class on a headless machine instead of failing it.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // the AWT-drawn file dialog takes a file name set by the test; the GTK one asks the user
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        Sudoku.main(new String[0]);
        for (Window w : Window.getWindows())
            if (w instanceof SplashScreen && w.isShowing())
                splashSize = w.getSize();
        // If more than one Sudoku frame exists, the last one listed wins.
        for (Frame f : Frame.getFrames())
            if (f instanceof Sudoku)
                frame = (Sudoku) f;
        // The always-true predicate takes the first SudokuTable met in the depth-first walk from
        // the frame.
        table = find(frame, SudokuTable.class, t -> true);
        tm = table.sudoTM;
        edt(() -> frame.toFront());
    }

    // ---------------------------------------------------------------- helpers

    interface Action {
        /**
         * Unlike Runnable, this lets the lambdas throw checked exceptions such as the ones from
         * Document.getText.
         */
        void run() throws Exception;
    }

    /**
     * Runs the action on the event thread and waits for it, so the next test line sees its
     * effects. A checked exception is carried back and rethrown here. An unchecked one reaches the
     * caller wrapped by invokeAndWait as an InvocationTargetException.
     */
    static void edt(Action a) throws Exception {
        // A one-element array, because the lambda may only capture effectively final locals but
        // still has to hand the exception out.
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                a.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** Components of the tree, including the items of menus. */
    static List<Component> all(Component c, List<Component> out) {
        out.add(c);
        // A menu's items sit in its popup, not among its children, so they are walked separately
        // here. Without this, click and find could not reach menu items.
        if (c instanceof JMenu)
            for (Component m : ((JMenu) c).getMenuComponents())
                all(m, out);
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents())
                all(k, out);
        return out;
    }

    /**
     * Returns the first match in pre-order, parent before children, or null when none matches.
     */
    static <T> T find(Component root, Class<T> type, Predicate<T> p) {
        for (Component c : all(root, new ArrayList<>()))
            if (type.isInstance(c) && p.test(type.cast(c)))
                return type.cast(c);
        return null;
    }

    /** Clicks the menu item or toolbar button bound to the action of that name. */
    static void click(String action) throws Exception {
        // Menus are excluded so only items and toolbar buttons match. Whichever bound button comes
        // first in tree order is clicked, menu item or toolbar button alike.
        AbstractButton b = find(frame, AbstractButton.class, x -> !(x instanceof JMenu) && x.getAction() != null
                && action.equals(x.getAction().getValue(javax.swing.Action.ACTION_COMMAND_KEY)));
        assertNotNull(b, action);
        // doClick runs synchronously on the event thread, so an action that opens a modal dialog
        // would block here; such actions go through later instead.
        edt(b::doClick);
    }

    static String message() throws Exception {
        // The whole text of the program's single message document, which each action overwrites
        // with its latest message.
        Document d = SudokuUIModel.SUMO.getMessageDoc();
        return d.getText(0, d.getLength());
    }

    static CellValue cell(int r, int c) {
        return (CellValue) tm.getValueAt(r, c);
    }

    /** Points at a cell with the mouse and releases a key there, as the grid reads keys. */
    static void key(int r, int c, int keyCode, int modifiers) throws Exception {
        // The press at the cell's centre selects the cell first, so the key then applies to it.
        // For a cell rectangle at 0,0 of size 50 by 50 the press lands at 25,25.
        edt(() -> {
            Rectangle rect = table.getCellRect(r, c, true);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    rect.x + rect.width / 2, rect.y + rect.height / 2, 1, false, MouseEvent.BUTTON1));
            table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers,
                    keyCode, KeyEvent.CHAR_UNDEFINED));
        });
    }

    static void type(int r, int c, int digit) throws Exception {
        // Key codes for the digits are consecutive, so digit 7 gives VK_0 + 7, which is VK_7.
        key(r, c, KeyEvent.VK_0 + digit, 0);
    }

    static <T extends Window> T waitFor(Class<T> type, Predicate<T> p) throws Exception {
        // Polls every 50 ms for up to 30 s. The fail call throws, and its generic return type only
        // satisfies the compiler.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && p.test(type.cast(w)))
                    return type.cast(w);
        return fail("no " + type.getSimpleName() + " showed");
    }

    /** Starts an action on the event thread that may open a modal dialog; the latch opens when it is done. */
    static CountDownLatch later(Action action) {
        CountDownLatch done = new CountDownLatch(1);
        // invokeLater returns at once, so the test thread stays free to find and answer the dialog
        // while the action waits in it.
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // In finally so the latch opens even when the action throws. The exception itself
                // is thrown on the event thread and is not seen by the test.
                done.countDown();
            }
        });
        return done;
    }

    static void await(CountDownLatch done) throws Exception {
        // Fails the test if the action has not returned within 60 s.
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    /** Runs an action that opens a file dialog and answers it with the file, or cancels it (null). */
    static String withFile(Action action, File file) throws Exception {
        CountDownLatch done = later(action);
        // Any showing FileHandler is taken, so only one file dialog should be open at a time.
        FileHandler dialog = waitFor(FileHandler.class, d -> true);
        String title = dialog.getTitle();
        // Hiding, then setting the directory with a trailing separator and the file name, all in
        // one event-thread task. This puts the values in place for the code waiting on the dialog.
        // A null file leaves both null, which that code reads as a cancel.
        edt(() -> {
            dialog.setVisible(false);      // (hiding sets the dialog's own directory again)
            dialog.setDirectory(file == null ? null : file.getParent() + File.separator);
            dialog.setFile(file == null ? null : file.getName());
        });
        await(done);
        return title;
    }

    /** The strings a PDF page shows, in the order written. */
    static List<String> texts(PdfReader reader, int page) throws Exception {
        // Captures the literal strings shown by the Tj operator. ISO-8859-1 maps each content byte
        // to one char, so the bytes pass through unchanged. The pattern stops at the first closing
        // parenthesis.
        Matcher m = Pattern.compile("\\(([^)]*)\\)\\s*Tj")
                .matcher(new String(reader.getPageContent(page), StandardCharsets.ISO_8859_1));
        List<String> out = new ArrayList<>();
        while (m.find())
            out.add(m.group(1));
        return out;
    }

    /** The 81 cells a PDF table shows below its title. */
    static int[][] gridBelow(List<String> texts, String title) {
        // Only the first occurrence of the title counts, and at least 81 strings must follow it.
        int at = texts.indexOf(title);
        assertTrue(at >= 0, title + " in " + texts);
        int[][] g = new int[9][9];
        for (int k = 0; k < 81; k++) {
            String cell = texts.get(at + 1 + k).trim();
            // Strings are read row by row: k = 10 gives row 1, column 1. A blank string becomes 0,
            // the same as an empty cell in Grids.digits.
            g[k / 9][k % 9] = cell.isEmpty() ? 0 : Integer.parseInt(cell);
        }
        return g;
    }

    static void newPuzzle() throws Exception {
        click("newSudoku");
        assertTrue(message().startsWith("New sudoku with "), message());
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void startShowsSplashWindowMenusAndToolbar() throws Exception {
        // The splash size the program sets, as recorded in start.
        assertEquals(new Dimension(400, 300), splashSize);
        assertEquals("Sudoku 1.0", frame.getTitle());
        assertTrue(frame.isShowing());
        List<String> texts = new ArrayList<>();
        for (Component c : all(frame.getJMenuBar(), new ArrayList<>()))
            if (c instanceof JMenuItem)
                texts.add(((JMenuItem) c).getText());
        assertEquals(37, texts.size(), texts.toString());     // 6 menus, 31 items
        assertFalse(texts.stream().anyMatch(t -> t == null || t.isEmpty() || t.startsWith("!")), texts.toString());
        JMenuItem undo = find(frame, JMenuItem.class, i -> "undo".equals(i.getActionCommand()));
        assertEquals("ctrl pressed Z", undo.getAccelerator().toString());
        JButton hint = find(frame, JButton.class, b -> "giveHint".equals(b.getActionCommand()));
        // The hint button carries a 16 pixel wide icon.
        assertEquals(16, hint.getIcon().getIconWidth());
        assertEquals("Mark a cell that can be filled in next", hint.getToolTipText());
    }

    @Test
    void newPuzzleAtEachLevelIsValidAndUnique() throws Exception {
        // Each pair holds an action command and the level name it shows in the message and in
        // getLevelString.
        String[][] levels = { { "levelRandom", "Random" }, { "levelUltraEasy", "Ultra easy" },
                { "levelEasy", "Easy" }, { "levelMedium", "Medium" }, { "levelHard", "Hard" },
                { "levelEvil", "Evil" } };
        for (String[] level : levels) {
            click(level[0]);
            assertEquals("Level: " + level[1], message());
            newPuzzle();
            int[][] g = Grids.digits(tm);
            assertTrue(Grids.consistent(g), level[1]);
            // Solved on a copy, because solve fills the array it is given, which the later
            // solve(grid, 1) calls rely on. With a limit of 2, a count of exactly 1 proves the
            // puzzle has a single solution.
            assertEquals(1, Grids.solve(Grids.copy(g), 2), level[1] + " has one solution");
            assertEquals(level[1], tm.getLevelString());
            assertTrue(tm.isFixed());
            for (int r = 0; r < 9; r++)
                for (int c = 0; c < 9; c++)
                    assertEquals(g[r][c] != 0, cell(r, c).isFixed());
        }
        // Leaves the level at Random for the tests that follow.
        click("levelRandom");
    }

    @Test
    void playByKeysPopupAndCandidatesUntilTheWin() throws Exception {
        newPuzzle();
        int[][] solution = Grids.digits(tm);
        // Grids.digits returns a fresh array, so solving it in place leaves the model untouched.
        Grids.solve(solution, 1);
        // Free cells are collected row by row; the test needs at least two, a and b.
        List<int[]> free = new ArrayList<>();
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++)
                if (tm.isCellEmpty(r, c))
                    free.add(new int[] { r, c });
        int[] a = free.get(0), b = free.get(1);

        // candidate mode from the toolbar: digits toggle marks; Ctrl+digit does it for one key
        click("setCandidateMode");
        // In candidate mode digit 3 toggles candidate index 2, and Ctrl+4 toggles index 3, while
        // the cell stays empty.
        type(a[0], a[1], 3);
        key(a[0], a[1], KeyEvent.VK_4, InputEvent.CTRL_DOWN_MASK);
        assertTrue(cell(a[0], a[1]).getCandidates()[2] && cell(a[0], a[1]).getCandidates()[3]);
        assertTrue(cell(a[0], a[1]).isEmpty());
        click("setValueMode");
        assertFalse(SudokuUIModel.SUMO.isCandidateMode());

        // a wrong digit is shown invalid while validating on the run
        int wrong = solution[a[0]][a[1]] % 9 + 1;
        for (int d = 1; d <= 9; d++)
            if (d != solution[a[0]][a[1]] && !tm.isPossibleValue(d, a[0], a[1]))
                wrong = d;
        boolean validating = SudokuUIModel.SUMO.isValidateSelected();
        // The toggle must flip the flag. If it was on, the click turned it off, so a second click
        // turns it back on; either way validation is on when the wrong digit is typed.
        click("validateOnRun");
        assertEquals(!validating, SudokuUIModel.SUMO.isValidateSelected());
        if (validating)
            click("validateOnRun");
        type(a[0], a[1], wrong);
        assertTrue(tm.showInvalid());
        assertEquals(tm.isPossibleValue(wrong, a[0], a[1]), cell(a[0], a[1]).isValid());
        // Turns validation off again before the wrong digit is deleted.
        click("validateOnRun");
        key(a[0], a[1], KeyEvent.VK_DELETE, 0);
        assertTrue(cell(a[0], a[1]).isEmpty());

        // the popup of the right mouse button offers the digits
        edt(() -> {
            Rectangle rect = table.getCellRect(b[0], b[1], true);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    rect.x + 5, rect.y + 5, 1, true, MouseEvent.BUTTON3));
            JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            find(popup, JMenuItem.class, i -> i.getText().equals("" + solution[b[0]][b[1]])).doClick();
            popup.setVisible(false);
        });
        assertEquals(solution[b[0]][b[1]], cell(b[0], b[1]).getValue());

        // fill the rest, the last one wrong first
        for (int[] f : free.subList(2, free.size()))
            type(f[0], f[1], solution[f[0]][f[1]]);
        // Cell a is typed last, so the grid is full and wrong only there.
        type(a[0], a[1], wrong);
        // The full-grid and win messages come from updateTimer, so it is called directly rather
        // than waiting for the timer.
        edt(() -> frame.updateTimer());
        assertEquals("The grid is full, but not correct.", message());
        type(a[0], a[1], solution[a[0]][a[1]]);
        edt(() -> frame.updateTimer());
        // The elapsed time is shown as minutes and two-digit seconds.
        assertTrue(message().matches("Congratulations, solved in \\d+:\\d\\d"), message());
        assertTrue(cell(a[0], a[1]).isFixed() && cell(a[0], a[1]).isMarked());
    }

    @Test
    void undoAndRedoFromTheToolbar() throws Exception {
        newPuzzle();
        int[][] start = Grids.digits(tm);
        int r = 0, c = 0;
        // Scans row by row to the first empty given cell; a new puzzle always has one, or the
        // index would run past row 8.
        while (start[r][c] != 0)
            if (++c == 9) {
                c = 0;
                r++;
            }
        type(r, c, 7);
        click("undo");
        // Typing one digit counts as one step, and undo restores the exact start grid.
        assertEquals("Undo: step 1 of 1 undone.", message());
        assertArrayEquals(start, Grids.digits(tm));
        click("undo");
        // Once the step is undone, a second undo reports nothing left but keeps the step count.
        assertEquals("Nothing left to undo (1 steps).", message());
        click("redo");
        assertEquals("Redo: 1 of 1 steps done.", message());
        assertEquals(7, cell(r, c).getValue());
    }

    @Test
    void hintSolveStepAndSolve() throws Exception {
        newPuzzle();
        int[][] start = Grids.digits(tm);
        int[][] solution = Grids.copy(start);
        Grids.solve(solution, 1);

        // A hint marks exactly one cell, which must be empty, and changes no digit.
        click("giveHint");
        assertArrayEquals(start, Grids.digits(tm));
        assertTrue(message().startsWith("Hint: the marked cell"), message());
        int marked = 0;
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++)
                if (cell(r, c).isMarked()) {
                    marked++;
                    assertTrue(cell(r, c).isEmpty());
                }
        assertEquals(1, marked);

        // One solve step fills exactly one cell, with its digit from the solution.
        click("solveStep");
        assertTrue(message().startsWith("The marked cell has been filled in"), message());
        int[][] step = Grids.digits(tm);
        int changed = 0;
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++)
                if (step[r][c] != start[r][c]) {
                    changed++;
                    assertEquals(solution[r][c], step[r][c]);
                }
        assertEquals(1, changed);

        click("solve");
        assertEquals("Solution found.", message());
        assertArrayEquals(solution, Grids.digits(tm));
    }

    @Test
    void fixResetAndClearOwnPuzzle() throws Exception {
        newPuzzle();
        int[][] givens = Grids.digits(tm);
        click("clear");
        assertEquals(0, tm.getNumVals());
        assertFalse(tm.isFixed());

        // too few digits: not fixed
        type(0, 0, 0 == givens[0][0] ? 1 : givens[0][0]);
        click("fixSudoku");
        assertEquals("The grid has more than one solution.", message());
        assertFalse(cell(0, 0).isFixed());

        click("clear");
        // Re-entering all givens by typing and then fixing makes exactly those typed digits fixed.
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++)
                if (givens[r][c] != 0)
                    type(r, c, givens[r][c]);
        click("fixSudoku");
        assertTrue(tm.isFixed());
        int r = 0, c = 0;
        while (givens[r][c] != 0)
            if (++c == 9) {
                c = 0;
                r++;
            }
        assertTrue(cell(0, 0).isFixed() == (givens[0][0] != 0));
        int[][] solution = Grids.copy(givens);
        Grids.solve(solution, 1);
        // A digit typed after fixing stays unfixed, so reset clears it and brings back only the
        // givens.
        type(r, c, solution[r][c]);
        assertFalse(cell(r, c).isFixed());
        click("reset");
        assertArrayEquals(givens, Grids.digits(tm));
        click("clear");
        assertEquals(0, tm.getNumVals());
    }

    @Test
    void trackerCandidatesAndMarkButtons() throws Exception {
        newPuzzle();
        // The tracker turns cell selection on, and a second click turns it off.
        click("showTracker");
        assertTrue(SudokuUIModel.SUMO.isTracking() && table.getCellSelectionEnabled());
        click("showTracker");
        assertFalse(table.getCellSelectionEnabled());

        click("showCandidates");
        // Each empty cell's candidates must be exactly its possible digits; filled cells have
        // none.
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++)
                for (int d = 1; d <= 9; d++)
                    assertEquals(tm.isCellEmpty(r, c) && tm.isPossibleValue(d, r, c),
                            cell(r, c).getCandidates()[d - 1]);
        click("clearCandidates");
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++)
                assertFalse(cell(r, c).hasCandidates());

        JButton five = find(frame, JButton.class, x -> "5".equals(x.getText()));
        // A mouse-click event is dispatched to the digit button. The button takes the bgSelected1
        // colour and marks each empty cell where 5 is possible.
        edt(() -> five.dispatchEvent(new MouseEvent(five, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 3, 3, 1, false, MouseEvent.BUTTON1)));
        assertEquals(UIProperties.UIProps.getColor(UIProperties.COLORS.bgSelected1), five.getBackground());
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++)
                assertEquals(tm.isCellEmpty(r, c) && tm.isPossibleValue(5, r, c), cell(r, c).isMarked());
        JButton blank = find(frame, JButton.class, x -> " ".equals(x.getText()));
        // The blank button clears every mark.
        edt(() -> blank.dispatchEvent(new MouseEvent(blank, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 3, 3, 1, false, MouseEvent.BUTTON1)));
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++)
                assertFalse(cell(r, c).isMarked());
    }

    @Test
    void saveAndLoadTextAndAMalformedFile() throws Exception {
        newPuzzle();
        int[][] givens = Grids.digits(tm);
        int[][] solution = Grids.copy(givens);
        Grids.solve(solution, 1);
        int r = 0, c = 0;
        while (givens[r][c] != 0)
            if (++c == 9) {
                c = 0;
                r++;
            }
        // Plays one correct digit in the first empty cell, so the file holds givens and a played
        // digit.
        type(r, c, solution[r][c]);
        int[][] played = Grids.digits(tm);

        File txt = dir.resolve("puzzle.txt").toFile();
        assertEquals("Save sudoku as text", withFile(frame::saveTxt, txt));
        List<String> lines = Files.readAllLines(txt.toPath());
        assertEquals(9, lines.size());
        for (int i = 0; i < 9; i++) {
            // Each line holds two characters per cell. A given 5 is written "5f", a played 7 is "7
            // ", and an empty cell is two spaces.
            assertEquals(18, lines.get(i).length());
            for (int j = 0; j < 9; j++)
                assertEquals(givens[i][j] != 0 ? givens[i][j] + "f" : played[i][j] != 0 ? played[i][j] + " " : "  ",
                        lines.get(i).substring(2 * j, 2 * j + 2));
        }

        click("clear");
        assertEquals("Load sudoku", withFile(frame::loadTxt, txt));
        assertEquals("Loaded " + txt.getPath(), message());
        assertArrayEquals(played, Grids.digits(tm));
        // The played cell comes back as a digit that is not fixed, since only the givens return
        // fixed.
        assertTrue(cell(r, c).isEmpty() || !cell(r, c).isFixed());
        for (int i = 0; i < 9; i++)
            for (int j = 0; j < 9; j++)
                assertEquals(givens[i][j] != 0, cell(i, j).isFixed());

        // A cancelled dialog leaves the grid as it was.
        withFile(frame::loadTxt, null);
        assertEquals("No file chosen.", message());
        assertArrayEquals(played, Grids.digits(tm));

        File bad = dir.resolve("bad.txt").toFile();
        // Read in the same format, this puts two fixed 5s in row 0, so the grid is refused.
        Files.write(bad.toPath(), "5f5f\n".getBytes(StandardCharsets.US_ASCII));
        withFile(frame::loadTxt, bad);
        assertEquals("The grid is not valid.", message());
    }

    @Test
    void aTextFileCutShortIsNotLoaded() throws Exception {
        File cut = dir.resolve("cut.txt").toFile();
        // Only two cells of the first row, and no line end.
        Files.write(cut.toPath(), "5f3f".getBytes(StandardCharsets.US_ASCII));
        TableModelImpl loaded = new TableModelImpl();
        assertFalse(new FileHandler(frame, "Load sudoku", 0).loadSudokuFromTXT(loaded,
                cut.getParent() + File.separator, cut.getName()));
        // Loading returns false, and the cell after the last one read stays empty.
        assertTrue(loaded.isCellEmpty(0, 2), "the last cell read is not repeated");
    }

    @Test
    void savePdfWritesOnePageWithTheGrid() throws Exception {
        // Medium gives the grid title "Sudoku - Medium" that is looked up below.
        click("levelMedium");
        newPuzzle();
        File pdf = dir.resolve("one.pdf").toFile();
        assertEquals("Save sudoku as PDF", withFile(frame::savePdf, pdf));
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(1, reader.getNumberOfPages());
        assertEquals("Sudoku", reader.getInfo().get("Title"));
        // The 81 strings under the title must equal the model's digits.
        assertArrayEquals(Grids.digits(tm), gridBelow(texts(reader, 1), "Sudoku - Medium"));
        click("levelRandom");
    }

    @Test
    void pdfBookWithAndWithoutSolutions() throws Exception {
        click("createBook");
        BookPanel book = find(frame, BookPanel.class, p -> true);
        assertTrue(book.isShowing());
        // Text fields in tree order: the first is the count and the second the book title, as set
        // below.
        List<JTextField> fields = new ArrayList<>();
        for (Component c : all(book, new ArrayList<>()))
            if (c instanceof JTextField)
                fields.add((JTextField) c);
        JComboBox<?> level = find(book, JComboBox.class, x -> true);
        JCheckBox solutions = find(book, JCheckBox.class, x -> true);
        JButton create = find(book, JButton.class, x -> "Create".equals(x.getText()));

        edt(() -> {
            fields.get(0).setText("3");
            fields.get(1).setText("Holiday");
            // Index 2 yields puzzles titled Easy.
            level.setSelectedIndex(2);
            solutions.setSelected(true);
        });
        File withSolutions = dir.resolve("book.pdf").toFile();
        assertEquals("Save sudoku book as PDF", withFile(create::doClick, withSolutions));
        assertEquals("3 sudokus made with solutions and saved.", message());
        assertFalse(book.isShowing());
        PdfReader reader = new PdfReader(withSolutions.getPath());
        assertEquals(5, reader.getNumberOfPages());     // title, 2 of puzzles, solutions title, solutions
        List<String> solutionPage = texts(reader, 5);
        for (int n = 1; n <= 3; n++) {
            // Puzzles 1 and 2 are on page 2 and puzzle 3 on page 3, while all solutions sit on
            // page 5.
            List<String> page = texts(reader, n < 3 ? 2 : 3);
            assertTrue(page.contains("Sudoku book: Holiday"));
            int[][] puzzle = gridBelow(page, "Sudoku " + n + "  -  Easy");
            assertTrue(Grids.consistent(puzzle));
            // solve turns puzzle into its solution in place, so the next line compares that
            // solution with the one printed in the book.
            assertEquals(1, Grids.solve(puzzle, 2), "puzzle " + n + " has one solution");
            assertArrayEquals(puzzle, gridBelow(solutionPage, "Solution " + n));
        }

        click("createBook");
        edt(() -> {
            fields.get(0).setText("1");
            solutions.setSelected(false);
        });
        File without = dir.resolve("book2.pdf").toFile();
        withFile(create::doClick, without);
        assertEquals("1 sudokus made and saved.", message());
        // Without solutions, the book has only the title page and one puzzle page.
        assertEquals(2, new PdfReader(without.getPath()).getNumberOfPages());

        // a count that is no number: an error message, no book; the panel stays for retyping
        click("createBook");
        edt(() -> fields.get(0).setText("three"));
        // Create opens a modal error dialog here, so it is started through later and the dialog is
        // hidden to release it.
        CountDownLatch done = later(create::doClick);
        JDialog error = waitFor(JDialog.class, d -> find(d, JOptionPane.class, x -> true) != null);
        JOptionPane pane = find(error, JOptionPane.class, x -> true);
        assertEquals("Please enter a whole number of sudokus.", pane.getMessage());
        assertEquals("Error", error.getTitle());
        edt(() -> error.setVisible(false));
        await(done);
        assertTrue(book.isShowing());
        // Asking for the book again while its panel shows keeps it showing.
        click("createBook");
        assertTrue(book.isShowing());
        click("cancel");
        assertFalse(book.isShowing());
    }

    @Test
    void coloursAndResize() throws Exception {
        Color blue = new Color(0x99, 0xcc, 0xff);
        // changeBg blocks in a modal colour chooser. The colour is set, then the root pane's
        // default button, the chooser's OK, is pressed.
        CountDownLatch done = later(frame::changeBg);
        JDialog chooser = waitFor(JDialog.class, d -> find(d, JColorChooser.class, x -> true) != null);
        assertEquals("Background colour", chooser.getTitle());
        edt(() -> {
            find(chooser, JColorChooser.class, x -> true).setColor(blue);
            chooser.getRootPane().getDefaultButton().doClick();
        });
        await(done);
        assertEquals(blue, UIProperties.UIProps.getColor(UIProperties.COLORS.bg));

        Color red = new Color(0xcc, 0x33, 0x33);
        done = later(frame::changeBgSelected);
        JDialog second = waitFor(JDialog.class, d -> "Selection colour".equals(d.getTitle()));
        edt(() -> {
            find(second, JColorChooser.class, x -> true).setColor(red);
            second.getRootPane().getDefaultButton().doClick();
        });
        await(done);
        assertEquals(red, UIProperties.UIProps.getColor(UIProperties.COLORS.bgSelected));
        // Choosing the selection colour also changes the marked colour, to the value asserted
        // here.
        assertEquals(new Color(0x33, 0xcc, 0xcc), UIProperties.UIProps.getColor(UIProperties.COLORS.bgMarked));

        done = later(frame::changeFg);
        JDialog third = waitFor(JDialog.class, d -> "Digit colour".equals(d.getTitle()));
        edt(() -> third.setVisible(false));        // cancelled: the colour stays
        await(done);
        assertEquals(Color.black, UIProperties.UIProps.getColor(UIProperties.COLORS.fg));

        // Whatever the frame's size before, viewResize sets it to 506 by 562.
        edt(() -> frame.setSize(700, 750));
        click("viewResize");
        assertEquals(new Dimension(506, 562), frame.getSize());
    }

    @Test
    void helpAndAbout() throws Exception {
        click("help");
        // The help window is found by its editor pane. The page may load after the window shows,
        // so the test polls up to 100 times 50 ms for text.
        Frame help = waitFor(Frame.class, f -> find(f, JEditorPane.class, x -> true) != null);
        assertEquals("Sudoku help", help.getTitle());
        JEditorPane pane = find(help, JEditorPane.class, x -> true);
        assertTrue(pane.getPage().toString().endsWith("com/galvovo/ui/help/help.html"));
        for (int i = 0; i < 100 && pane.getDocument().getLength() == 0; i++)
            Thread.sleep(50);
        String text = pane.getDocument().getText(0, pane.getDocument().getLength());
        assertTrue(text.contains("Fill the grid"), text);
        edt(() -> help.setVisible(false));

        click("about");
        AboutPanel about = find(frame, AboutPanel.class, x -> true);
        assertTrue(about.isShowing());
        assertNotNull(find(about, JLabel.class, l -> "Sudoku 1.0".equals(l.getText())));
        assertNotEquals(null, find(about, JLabel.class, l -> "www.sudoku.example".equals(l.getText())));
        // Starting a new puzzle hides the About panel.
        newPuzzle();
        assertFalse(about.isShowing());
    }
}
