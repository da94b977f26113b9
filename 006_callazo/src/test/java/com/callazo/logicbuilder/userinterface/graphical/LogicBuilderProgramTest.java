/*
 * Starts the logic builder once per test and drives it the way a user would. It clicks palette
 * buttons, sends mouse and key events straight to the logic canvas, finds menu items by the class
 * of their action, and finds dialog components by window name and component name. Each test then
 * checks the model: microblocks, wires, selection, properties, files and messages. Most tests also
 * check that one undo restores the earlier state. Every Swing access goes through onEventThread,
 * which runs a Callable with invokeAndWait and rethrows its exception on the test thread. start
 * rewrites the library before each test, and stop disposes the frame after it.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddNewMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddSelectionToFavoritesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CompileTypeAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CopyAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CutAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.DeleteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.DisplayErrorsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditPropertyPageAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditRnetMenuOrderAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditShapeAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ExportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.InsertImageAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindReplaceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForMicroblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GoToSourceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.NewControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PasteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SaveControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ShowInEditOrderAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleDialogPropertiesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleMetricAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UndoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UnlockControlProgramAction;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the logic builder, started through Application.start and driven through its
 * palette, logic page, buttons and menus (needs a display, e.g. Xvfb). Where a file dialog would
 * open, the test gives the file.
 */
class LogicBuilderProgramTest {
    /**
     * JUnit gives each test its own temporary folder. Every file the tests save, damage, export or
     * read back lives there, so no test sees another's files.
     */
    @TempDir
    File folder;
    /**
     * Set by start and read by every helper. It stays null when the headless assumption skips the
     * test, which is why stop checks it.
     */
    private Application application;

    /**
     * Order matters here. The assumption comes first, so nothing is written and no frame is built
     * on a machine without a display. The libraries are reset before Application.start so the new
     * application finds exactly one library.
     */
    @BeforeEach
    void start() throws Exception {
        // assumeFalse aborts the test as skipped, not failed, when GraphicsEnvironment reports no
        // display.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // Clearing comes before the write so that libraries written by a previous test are not
        // present alongside the one written next.
        LibraryFiles.clearLibraries();
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        // Application.start builds Swing components, so it runs on the event thread. The method
        // reference serves as the Callable whose result is the running Application.
        application = onEventThread(Application::start);
    }

    /**
     * stop runs after every test, even a failed one, so that no frame from one test is still
     * showing when the next test searches Window.getWindows.
     */
    @AfterEach
    void stop() throws Exception {
        // The null check covers tests skipped by the display assumption. The dispose waits on the
        // event thread, so the frame is gone before the next start.
        if (application != null)
            SwingUtilities.invokeAndWait(() -> application.getFrame().dispose());
    }

    /**
     * Runs the callable on the event thread and blocks until it returns, then hands back its
     * result. Must be called from the test thread, because invokeAndWait throws an Error if called
     * on the event thread, so these calls never nest. Checked exceptions are caught and rethrown
     * unchanged here. Errors such as a failed assertion inside the callable are not caught;
     * invokeAndWait reports them wrapped in InvocationTargetException, which still fails the test.
     */
    private static <T> T onEventThread(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The result is held in an AtomicReference because a lambda can't assign a local
                // variable. The reference also carries the value from the event thread back to
                // this thread.
                result.set(callable.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        // Rethrowing on the test thread lets callers use assertThrows or see the application's own
        // exception, not a wrapper.
        if (failure.get() != null)
            throw failure.get();
        // Null for the many tasks that only click or dispatch and return null.
        return result.get();
    }

    /** Clicks the menu item of the window's action of the class. */
    private void clickMenuItem(Class<?> actionClass) throws Exception {
        // doClick fires the item's action as a user's click would. On a disabled item it does
        // nothing, because DefaultButtonModel ignores presses while disabled. That is why tests
        // check isEnabled separately.
        onEventThread(() -> {
            menuItem(actionClass).doClick();
            return null;
        });
    }

    /**
     * Looks only at the items placed directly in each menu of the bar, not inside submenus. It
     * matches the exact action class with ==, so a subclass of the action is not found.
     */
    private JMenuItem menuItem(Class<?> actionClass) {
        JMenuBar menuBar = application.getFrame().getJMenuBar();
        for (int m = 0; m < menuBar.getMenuCount(); m++) {
            // getMenu returns null when the bar's component at that index is not a JMenu. The loop
            // condition then skips that index.
            JMenu menu = menuBar.getMenu(m);
            for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
                // getItem returns null for separators and other non-item components, and some
                // items have no action. Both cases are skipped before the class is compared.
                if (menu.getItem(i) != null && menu.getItem(i).getAction() != null && menu.getItem(i).getAction().getClass() == actionClass)
                    return menu.getItem(i);
            }
        }
        // Failing with AssertionError lets a test prove a menu item is absent with assertThrows,
        // as the compile type test does.
        throw new AssertionError("no menu item of " + actionClass.getSimpleName());
    }

    /** The component of the name in the showing window of the name. */
    private static <T extends Component> T component(String windowName, String name, Class<T> type) {
        // Window.getWindows still lists windows that were disposed earlier. The isShowing check
        // skips them, so a closed dialog with the same name, such as one from an earlier step, is
        // never searched. The first showing window with a match wins.
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && windowName.equals(window.getName())) {
                Component found = find(window, name);
                // type.cast throws ClassCastException when the component of that name is of
                // another type. The test then fails at that point, not later.
                if (found != null)
                    return type.cast(found);
            }
        }
        throw new AssertionError("no " + name + " in " + windowName);
    }

    private static Component find(Container container, String name) {
        // Depth-first search in tree order. A child's own name is checked before its descendants,
        // and the first match is returned. Null means no component under the container has the
        // name.
        for (Component child : container.getComponents()) {
            if (name.equals(child.getName()))
                return child;
            // Every Swing component is a Container, so the search reaches each nested panel,
            // scroll pane and field.
            if (child instanceof Container) {
                Component found = find((Container) child, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static JPopupMenu showingPopup(Container container) {
        // A popup shown lightweight is a child in the frame's own component tree, so this
        // recursive pass finds it. A popup that needs a window of its own lives in a window owned
        // by the frame, which the loop below searches.
        for (Component child : container.getComponents()) {
            if (child instanceof JPopupMenu && child.isShowing())
                return (JPopupMenu) child;
            if (child instanceof Container) {
                JPopupMenu found = showingPopup((Container) child);
                if (found != null)
                    return found;
            }
        }
        // Only windows own other windows. For any other container the empty array makes this loop
        // do nothing.
        for (Window owned : container instanceof Window ? ((Window) container).getOwnedWindows() : new Window[0]) {
            JPopupMenu found = showingPopup(owned);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Read anew on every call because open and New replace the control program. A list held from
     * before them would belong to the program no longer shown.
     */
    private LogicList page() {
        return application.getControlProgram().getLogicBlock().getLogicList();
    }

    /** A press of the mouse on the logic page, a drag to the other point (when it is another) and a release there. */
    private void drag(Point from, Point to) throws Exception {
        // The canvas is fetched on the test thread and then used only inside the event-thread
        // task.
        LogicBlockCanvas canvas = application.getLogicBlockCanvas();
        // dispatchEvent hands each event straight to the canvas's listeners on the event thread,
        // skipping the event queue. All three events run in one task, so nothing else runs between
        // them. Page points and canvas pixels match here: a press at (40, 40) places a block at
        // (40, 40).
        onEventThread(() -> {
            // The press carries button 1 in its modifiers and a click count of 1, as AWT sends for
            // a first press.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, from.x, from.y, 1, false, MouseEvent.BUTTON1));
            // With equal points no drag event is sent, so drag(p, p) is a plain press and release
            // at p. Other helpers use that as a click. No MOUSE_CLICKED is sent.
            if (!from.equals(to))
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, to.x, to.y, 0, false, MouseEvent.BUTTON1));
            // The release carries no modifiers because no button is held any more once it is let
            // go.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, to.x, to.y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Presses the palette's button of the definition and then the logic page at the point. */
    private Microblock addFromPalette(String definitionName, Point at) throws Exception {
        // Pressing a palette button readies its definition; the next press on the page is what
        // adds the block. A press without a readied button adds nothing, as the wiring test
        // checks.
        onEventThread(() -> {
            application.getLogicBuilderPalette().getButton(definitionName).doClick();
            return null;
        });
        drag(at, at);
        // Takes the last block in page order as the one just added. If the press added nothing,
        // this returns the block that was already last, or throws IndexOutOfBoundsException on an
        // empty page.
        return page().getMicroblocks().get(page().getMicroblocks().size() - 1);
    }

    /**
     * HeadlessHost writes the program without the graphical application, with the NORMAL
     * classification. The tests that open it expect the blocks add001, add002 and pid2ra003 and
     * one wire between them.
     */
    private File threeBlocksAndAWire(String name) {
        File file = new File(folder, name);
        // The NORMAL classification is what makes the validation test find one mistake. After
        // switching to ZN, none remain.
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
        return file;
    }

    @Test
    void opensANativeFileAndRefusesADamagedOne() throws Exception {
        File file = threeBlocksAndAWire("three blocks.equipment");
        // open runs on the event thread because it replaces the program shown by the frame. It
        // returns the program it opened, or null when it could not.
        ControlProgram opened = onEventThread(() -> application.open(file));

        // assertSame proves that the returned program is the one now current, not a copy of it.
        assertSame(opened, application.getControlProgram());
        assertEquals(3, page().getMicroblocks().size());
        assertEquals(1, page().getWires().size());
        // The assertion message is the actual title, so a failure shows what the frame said.
        assertTrue(application.getFrame().getTitle().contains("three blocks.equipment"), application.getFrame().getTitle());

        File damaged = new File(folder, "damaged.equipment");
        // Plain text with a program's extension, so open gets past the name and must refuse the
        // content itself.
        Files.write(damaged.toPath(), "not a program".getBytes(StandardCharsets.UTF_8));
        // The refusal returns null and leaves the earlier program current. The status bar gives
        // the reason, starting with "Not opened".
        assertNull(onEventThread(() -> application.open(damaged)));
        assertSame(opened, application.getControlProgram());
        assertTrue(application.getStatusBarLord().getMessage().startsWith("Not opened"), application.getStatusBarLord().getMessage());
    }

    @Test
    void addsTwoBlocksFromThePaletteAndWiresThemButNotALevelCBlock() throws Exception {
        // The level C definition's button is present but disabled. The licence lacks its feature,
        // so it can't be pressed to add a block.
        assertFalse(application.getLogicBuilderPalette().getButton("m$pid2ra").isEnabled(), "level C needs its licence feature");

        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 40));
        assertEquals(2, page().getMicroblocks().size());
        assertEquals(new Point(40, 40), first.getBounds().getLocation());
        // The two adds come from the same definition yet get different reference names, so every
        // block on the page stays addressable by name.
        assertFalse(first.getReferenceName().equals(second.getReferenceName()));
        // a press on the page with no palette button pressed adds nothing
        drag(new Point(500, 300), new Point(500, 300));
        assertEquals(2, page().getMicroblocks().size());

        // A drag from the first block's only output to the second block's second input draws a
        // wire. Receptacle locations are on-page points, so no offsets are needed.
        drag(first.getOutputReceptacles().get(0).getLocation(), second.getInputReceptacles().get(1).getLocation());
        assertEquals(1, page().getWires().size());
        // Only input 1 gets a junction; input 0, beside it, stays free. So the wire ends on the
        // receptacle under the release point, not on any input of the block.
        assertEquals(1, second.getInputReceptacles().get(1).getJunctions().size());
        assertTrue(second.getInputReceptacles().get(0).getJunctions().isEmpty());
    }

    @Test
    void undoesAndRedoesTheEditsWithItsButtons() throws Exception {
        // A fresh program has nothing to undo.
        assertFalse(application.getUndoButton().isEnabled());
        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 40));
        drag(first.getOutputReceptacles().get(0).getLocation(), second.getInputReceptacles().get(0).getLocation());
        // Three changes are on the undo stack now: the first add, the second add and the wire.
        assertTrue(application.getUndoButton().isEnabled());
        // Redo has nothing until something is undone.
        assertFalse(application.getRedoButton().isEnabled());

        // Both clicks run in one event-thread task. Each click undoes one change, newest first:
        // the wire goes, then the second block.
        onEventThread(() -> {
            application.getUndoButton().doClick();
            application.getUndoButton().doClick();
            return null;
        });
        assertEquals(1, page().getMicroblocks().size());
        assertTrue(page().getWires().isEmpty());
        assertTrue(application.getRedoButton().isEnabled());

        // Each redo reapplies the change undone last, in the reverse order of the undos: the
        // second block, then the wire.
        onEventThread(() -> {
            application.getRedoButton().doClick();
            application.getRedoButton().doClick();
            return null;
        });
        assertEquals(2, page().getMicroblocks().size());
        assertEquals(1, page().getWires().size());
        // After both redos the redo stack is empty again.
        assertFalse(application.getRedoButton().isEnabled());
    }

    @Test
    void movesABlockAndUndoesAndRedoesTheMove() throws Exception {
        Microblock block = addFromPalette("m$add", new Point(40, 40));
        // Pressing the block's centre grabs the block itself, not a receptacle on its edge.
        Point middle = new Point((int) block.getBounds().getCenterX(), (int) block.getBounds().getCenterY());
        // logic items move by whole grid steps
        drag(middle, new Point(middle.x + 96, middle.y + 64));
        // The location moves by exactly the drag: 40 + 96 = 136 and 40 + 64 = 104.
        assertEquals(new Point(136, 104), block.getBounds().getLocation());
        // A move marks the program modified, so Save becomes relevant.
        assertTrue(application.getControlProgram().isModified());

        onEventThread(() -> {
            application.getUndoButton().doClick();
            return null;
        });
        // The undo puts the block back at the point where the palette press placed it.
        assertEquals(new Point(40, 40), block.getBounds().getLocation());
        assertEquals(1, page().getMicroblocks().size(), "the move alone is undone, not the add");

        onEventThread(() -> {
            application.getRedoButton().doClick();
            return null;
        });
        assertEquals(new Point(136, 104), block.getBounds().getLocation());
        // After the redo the undone move is back and nothing is left to redo.
        assertFalse(application.getRedoButton().isEnabled());
    }

    @Test
    void theMenusReadTheApplicationsWordsAndCtrlZUndoesAMove() throws Exception {
        assertEquals("File", application.getFrame().getJMenuBar().getMenu(0).getText());
        assertEquals("Undo", menuItem(UndoAction.class).getText());
        assertEquals("Add", application.getLogicBuilderPalette().getButton("m$add").getText());
        Microblock block = addFromPalette("m$add", new Point(40, 40));
        Point middle = new Point((int) block.getBounds().getCenterX(), (int) block.getBounds().getCenterY());
        drag(middle, new Point(middle.x + 96, middle.y + 64));
        // Only a KEY_PRESSED for Z with the Ctrl modifier is sent, straight to the canvas, and
        // that alone is enough to undo the last move.
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        assertEquals(new Point(40, 40), block.getBounds().getLocation());
    }

    @Test
    void aMovedBlocksWireFollowsItAndUndoPutsItBack() throws Exception {
        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 40));
        drag(first.getOutputReceptacles().get(0).getLocation(), second.getInputReceptacles().get(0).getLocation());
        Wire wire = page().getWires().get(0);
        // The joints as drawn before the move, kept for the comparisons during the drag and after
        // the undo.
        List<Point> before = wire.getCopyOfJoints();

        Point middle = new Point((int) second.getBounds().getCenterX(), (int) second.getBounds().getCenterY());
        LogicBlockCanvas canvas = application.getLogicBlockCanvas();
        // The press, drag and paint run in one task with no release yet, so the painting shows the
        // page mid-drag. The sampled pixel is returned, so its check runs on the test thread.
        int dropped = onEventThread(() -> {
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, middle.x, middle.y, 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, middle.x + 48, middle.y + 96, 0, false, MouseEvent.BUTTON1));
            // while the block is dragged the page shows the wire rerouted, which isn't changed yet
            BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            // Painting into a BufferedImage reads what the canvas draws without a screen capture.
            // The image has the canvas's current size.
            canvas.paint(image.getGraphics());
            // During the drag the wire's joints are still exactly as before. Only its drawing
            // shows the new route.
            assertEquals(before, wire.getJoints());
            Point end = second.getInputReceptacles().get(0).getLocation();
            // getRGB includes alpha bits, and the mask keeps only red, green and blue so the value
            // can be compared with 0x808080. The pixel lies five to the left of the input
            // receptacle's location as read during the drag.
            int gray = image.getRGB(end.x - 5, end.y) & 0xffffff;
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, middle.x + 48, middle.y + 96, 1, false, MouseEvent.BUTTON1));
            return gray;
        });
        assertEquals(0x808080, dropped, "the rerouted wire is drawn to the dragged block");
        // Dropped with the drag's offset: 240 + 48 = 288 and 40 + 96 = 136.
        assertEquals(new Point(288, 136), second.getBounds().getLocation());
        // The same Wire object stays on the page, changed in place, not replaced.
        assertSame(wire, page().getWires().get(0));
        assertEquals(first.getOutputReceptacles().get(0).getLocation(), wire.getFirstJoint());
        assertEquals(second.getInputReceptacles().get(0).getLocation(), wire.getLastJoint(), "the wire's end follows the block");
        // Each joint is compared with the one before it, so every segment must be horizontal or
        // vertical. A wire of one joint passes trivially.
        for (int i = 1; i < wire.getJointCount(); i++) {
            Point from = wire.getJoints().get(i - 1), to = wire.getJoints().get(i);
            assertTrue(from.x == to.x || from.y == to.y, "rerouted square: " + wire.getJoints());
        }
        // The input's junction still lists the wire, so rerouting didn't detach the wire from the
        // block.
        assertTrue(second.getInputReceptacles().get(0).getJunction().getJunctionContainers().contains(wire), "still connected");

        // One undo restores both the block's place and the wire's shape, so they were recorded as
        // one change.
        clickMenuItem(UndoAction.class);
        assertEquals(new Point(240, 40), second.getBounds().getLocation());
        assertEquals(before, wire.getJoints(), "the undo gives the wire its shape back");
        assertTrue(second.getInputReceptacles().get(0).getJunction().getJunctionContainers().contains(wire));
    }

    @Test
    void aWireBetweenTwoMovedBlocksMovesWhole() throws Exception {
        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 40));
        drag(first.getOutputReceptacles().get(0).getLocation(), second.getInputReceptacles().get(0).getLocation());
        Wire wire = page().getWires().get(0);
        List<Point> before = wire.getCopyOfJoints();
        // The mouse events sent by drag carry no Ctrl modifier. The Ctrl key press sent to the
        // canvas is what makes the second click add to the selection instead of replacing it.
        select(first);
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
        select(second);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0);
        // Both blocks are selected, so the drag below moves them together.
        assertEquals(2, application.getControlProgram().getLogicBlock().getSelectionLord().getMicroblocks().size());

        Point middle = new Point((int) first.getBounds().getCenterX(), (int) first.getBounds().getCenterY());
        // Pressing the first block's centre drags the whole selection.
        drag(middle, new Point(middle.x + 16, middle.y + 200));
        // Each selected block moves by the same (16, 200): 40 + 16 = 56, 240 + 16 = 256, and 40 +
        // 200 = 240.
        assertEquals(new Point(56, 240), first.getBounds().getLocation());
        assertEquals(new Point(256, 240), second.getBounds().getLocation());
        // Both ends moved together, so every joint is shifted by the same offset instead of being
        // rerouted. The joint count must also be unchanged, or an index would fail.
        for (int i = 0; i < before.size(); i++)
            assertEquals(new Point(before.get(i).x + 16, before.get(i).y + 200), wire.getJoints().get(i), "not rerouted: " + wire.getJoints());
    }

    @Test
    void drawsAWireWithABendAndReshapesItAsOneChange() throws Exception {
        // The second block is placed lower, so the wire has to bend.
        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 120));
        Point from = first.getOutputReceptacles().get(0).getLocation(), to = second.getInputReceptacles().get(0).getLocation();
        // Integer division floors the sum over 16, and multiplying by 8 gives the midpoint rounded
        // down to a multiple of 8. For example, from.x 100 and to.x 240 give 340 / 16 = 21, then
        // 21 * 8 = 168, against a midpoint of 170.
        int bendX = (from.x + to.x) / 16 * 8;
        // a drag from the output places a joint where it ends; a press on the input ends the wire there
        drag(from, new Point(bendX, from.y + 40));
        // The wire was already started at the output by the drag above, so this press is taken as
        // the wire's end, not as a new wire.
        drag(to, to);
        Wire wire = page().getWires().get(0);
        List<Point> drawn = wire.getCopyOfJoints();
        assertEquals(from, drawn.get(0));
        assertEquals(to, drawn.get(drawn.size() - 1));
        assertEquals(bendX, drawn.get(1).x);
        // Joints 1 and 2 share x = bendX, so the wire has a vertical segment at the bend with the
        // first and last joints at the receptacles.
        assertEquals(bendX, drawn.get(2).x, "a vertical segment at the bend: " + drawn);

        // with properties edited beside the page, a double click on the selected wire edits its shape
        clickMenuItem(ToggleDialogPropertiesAction.class);
        // The midpoint of the vertical segment between joints 1 and 2, which lies on the wire.
        Point onSegment = new Point(bendX, (drawn.get(1).y + drawn.get(2).y) / 2);
        LogicBlockCanvas canvas = application.getLogicBlockCanvas();
        // Ctrl is held so that pressing the wire selects it rather than starting a branch from it.
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
        onEventThread(() -> {
            // Counts 1 and then 2 repeat what AWT sends for a double click: press, release and
            // click, each time with the current count.
            for (int count = 1; count <= 2; count++) {
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, onSegment.x, onSegment.y, count, false, MouseEvent.BUTTON1));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, onSegment.x, onSegment.y, count, false, MouseEvent.BUTTON1));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, onSegment.x, onSegment.y, count, false, MouseEvent.BUTTON1));
            }
            return null;
        });
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0);
        // Dragging the vertical segment 16 to the right moves both of its joints while the end
        // joints stay put.
        drag(onSegment, new Point(onSegment.x + 16, onSegment.y));
        // A press on empty page at (600, 500) ends the shape editing.
        drag(new Point(600, 500), new Point(600, 500));
        assertEquals(bendX + 16, wire.getJoints().get(1).x);
        assertEquals(bendX + 16, wire.getJoints().get(2).x);
        assertEquals(to, wire.getLastJoint(), "the ends stay");

        // One undo brings back the wire as drawn, so the whole reshape was one change.
        clickMenuItem(UndoAction.class);
        assertEquals(drawn, wire.getJoints());
    }

    /** A key pressed (or let go, with release) on the logic page. */
    private void key(int id, int keyCode, int modifiers) throws Exception {
        // KEY_PRESSED and KEY_RELEASED are sent straight to the canvas with CHAR_UNDEFINED, and no
        // KEY_TYPED follows. As AWT does, a press of Ctrl itself carries CTRL_DOWN_MASK in its
        // modifiers, while its release carries 0.
        LogicBlockCanvas canvas = application.getLogicBlockCanvas();
        onEventThread(() -> {
            canvas.dispatchEvent(new KeyEvent(canvas, id, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    @Test
    void nudgesTheSelectionWithCtrlAndAnArrowItsWireFollowingAndDeletesItWithTheDeleteKey() throws Exception {
        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 40));
        drag(first.getOutputReceptacles().get(0).getLocation(), second.getInputReceptacles().get(0).getLocation());
        Wire wire = page().getWires().get(0);
        // select leaves the second block selected alone, so the nudges and the Delete key act on
        // it only.
        select(second);

        // Ctrl is held down across both arrow presses and let go only after them.
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK);
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0);
        // a small step of the grid, then a big one
        assertEquals(new Point(240, 72), second.getBounds().getLocation());
        assertEquals(second.getInputReceptacles().get(0).getLocation(), wire.getLastJoint(), "the wire's end follows the block");
        clickMenuItem(UndoAction.class);
        // One undo brings back the place from before both nudges, so they count as one change.
        assertEquals(new Point(240, 40), second.getBounds().getLocation(), "the nudges are one change");
        assertEquals(second.getInputReceptacles().get(0).getLocation(), wire.getLastJoint());

        // The second block is still selected after the undo, so Delete removes it.
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, 0);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_DELETE, 0);
        // The page is left with the first block alone.
        assertEquals(Collections.singletonList(first), page().getMicroblocks());
    }

    @Test
    void refusesToDropABlockOnAnother() throws Exception {
        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 40));
        Point middle = new Point((int) second.getBounds().getCenterX(), (int) second.getBounds().getCenterY());
        // The drop would put the second block at (240 - 190, 40 + 10) = (50, 50), over the first
        // block at (40, 40). So the move is refused.
        drag(middle, new Point(middle.x - 190, middle.y + 10));

        // After the refusal the block is back where it was before the drag.
        assertEquals(new Point(240, 40), second.getBounds().getLocation());
        // The undo removes the second block's add, so the refused move left no entry on the undo
        // stack.
        clickMenuItem(UndoAction.class);
        assertEquals(1, page().getMicroblocks().size(), "the refused move is no change to undo");
        // The block left is the first one, the same object.
        assertSame(first, page().getMicroblocks().get(0));
    }

    @Test
    void findsAndReplacesANameAsOneChangeInItsDialog() throws Exception {
        onEventThread(() -> application.open(threeBlocksAndAWire("three blocks.equipment")));
        // The dialog is a window named FindReplaceAction; its fields and buttons are found by
        // their component names.
        clickMenuItem(FindReplaceAction.class);
        onEventThread(() -> {
            // "ADD" in capitals finds add001 and add002, so matching in this dialog ignores letter
            // case.
            component("FindReplaceAction", "find-text", JTextField.class).setText("ADD");
            component("FindReplaceAction", "find", JButton.class).doClick();
            return null;
        });
        // The JList itself is kept and read again after the replace, so the same list shows the
        // refreshed results.
        JList<?> found = component("FindReplaceAction", "found", JList.class);
        assertEquals(2, found.getModel().getSize());
        // the first match is selected, on the page too
        assertEquals("add001", application.getControlProgram().getLogicBlock().getSelectionLord().getMicroblocks().get(0).getReferenceName());

        onEventThread(() -> {
            component("FindReplaceAction", "replace-text", JTextField.class).setText("sum");
            component("FindReplaceAction", "replace-all", JButton.class).doClick();
            return null;
        });
        // Only the matched part of each name is replaced; the numbers stay.
        assertEquals("[sum001, sum002, pid2ra003]", names());
        // After the replace the search is run again, or the list is emptied: no match of "ADD" is
        // left in it.
        assertEquals(0, found.getModel().getSize(), "the replaced names are found no more");

        // One undo restores both names, so the replace-all was one change.
        clickMenuItem(UndoAction.class);
        assertEquals("[add001, add002, pid2ra003]", names());
        onEventThread(() -> {
            // Closing the dialog leaves no FindReplaceAction window showing afterwards.
            component("FindReplaceAction", "close", JButton.class).doClick();
            return null;
        });
    }

    /**
     * Lists the reference names of the page's blocks in page order in List.toString form, for
     * example "[add001, add002, pid2ra003]".
     */
    private String names() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Microblock microblock : page().getMicroblocks())
            names.add(microblock.getReferenceName());
        return names.toString();
    }

    @Test
    void renamesABlockOnItsPropertyPageAndRefusesABadName() throws Exception {
        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 40));
        String firstName = first.getReferenceName();
        String secondName = second.getReferenceName();

        // setReferenceName returns null on success and a message when it refuses.
        assertNull(onEventThread(() -> application.setReferenceName(first, "supply_temp")));
        assertEquals("supply_temp", first.getReferenceName());
        // a name must start with a letter, and no other block may have it
        assertTrue(onEventThread(() -> application.setReferenceName(second, "2nd block")) != null);
        // Refused because it differs from the first block's new name only in case, so names clash
        // regardless of case.
        assertTrue(onEventThread(() -> application.setReferenceName(second, "SUPPLY_TEMP")) != null);
        // Neither refusal touched the block's name.
        assertEquals(secondName, second.getReferenceName());

        // One undo restores the first block's name and keeps both blocks, so the refused renames
        // added no undo steps.
        onEventThread(() -> {
            application.getUndoButton().doClick();
            return null;
        });
        assertEquals(firstName, first.getReferenceName());
        assertEquals(2, page().getMicroblocks().size());
    }

    @Test
    void setsAPropertyValueAndRefusesOneThatIsNoNumber() throws Exception {
        Microblock block = addFromPalette("m$add", new Point(40, 40));
        // The property is addressed by a path made of the library's gain path and "value". It is
        // read against the program's default value set.
        com.callazo.logicbuilder.foundation.interfaces.Path gain = new com.callazo.logicbuilder.foundation.properties.PathInstance(LibraryFiles.GAIN_PATH, "value");
        com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier values = application.getControlProgram().getValueSetLord().getDefaultValueSetIdentifier();
        String before = block.getPropertyValue(gain, values);

        // A numeric text is taken, and null is returned.
        assertNull(onEventThread(() -> application.setPropertyValue(block, "gain", "2.5")));
        assertEquals("2.5", block.getPropertyValue(gain, values));
        // Text that is no number is refused with a message, and the value set before it stays.
        assertTrue(onEventThread(() -> application.setPropertyValue(block, "gain", "fast")) != null);
        assertEquals("2.5", block.getPropertyValue(gain, values));

        // One undo goes back past the accepted change to the value the block had when it was
        // added.
        onEventThread(() -> {
            application.getUndoButton().doClick();
            return null;
        });
        assertEquals(before, block.getPropertyValue(gain, values));
    }

    @Test
    void theDoubleClickDialogTellsWhyAChangedValueIsRefused() throws Exception {
        Microblock block = addFromPalette("m$add", new Point(40, 40));
        Point middle = new Point((int) block.getBounds().getCenterX(), (int) block.getBounds().getCenterY());
        LogicBlockCanvas canvas = application.getLogicBlockCanvas();
        // invokeLater lets the test thread go on without waiting for the double click to be
        // handled, and the loop below looks for the dialog that it opens.
        SwingUtilities.invokeLater(() -> {
            for (int count = 1; count <= 2; count++) {
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, middle.x, middle.y, count, false, MouseEvent.BUTTON1));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, middle.x, middle.y, count, false, MouseEvent.BUTTON1));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, middle.x, middle.y, count, false, MouseEvent.BUTTON1));
            }
        });
        JDialog dialog = null;
        // Checks up to 100 times, 50 ms apart, about five seconds in all. It looks on the event
        // thread for a showing JDialog whose title is the block's reference name. If none appears,
        // dialog stays null and the collect call below fails with a NullPointerException.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            dialog = onEventThread(() -> {
                for (Window window : Window.getWindows())
                    if (window instanceof JDialog && window.isShowing() && block.getReferenceName().equals(((JDialog) window).getTitle()))
                        return (JDialog) window;
                return null;
            });
        }
        // A final copy of the found dialog, because the lambda can't use the loop's variable.
        JDialog shown = dialog;
        onEventThread(() -> {
            // the fields: the reference name, then gain and the block's other properties
            List<JTextField> fields = new java.util.ArrayList<>();
            // collect gathers the fields in depth-first tree order, so index 1 is the field after
            // the reference name.
            collect(shown, JTextField.class, fields);
            fields.get(1).setText("abc");
            List<JButton> buttons = new java.util.ArrayList<>();
            collect(shown, JButton.class, buttons);
            // The first JButton in the dialog in depth-first order is the one clicked.
            buttons.get(0).doClick();
            return null;
        });
        // An empty task waits until the event thread has run everything queued before it, so the
        // status bar message is read after the button's handling has run.
        onEventThread(() -> null);
        assertTrue(application.getStatusBarLord().getMessage().startsWith("Not set: abc"), application.getStatusBarLord().getMessage());
    }

    /**
     * Walks the tree depth-first and appends each component of the type in tree order. Because a
     * match is also searched inside, nested matches follow their parent in the list.
     */
    private static <T extends Component> void collect(Container container, Class<T> type, List<T> found) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                collect((Container) child, type, found);
        }
    }

    /** A click on the middle of the block selects it alone. */
    private void select(Microblock microblock) throws Exception {
        // The centre of the block, so the press lands on the block and not on a receptacle or
        // wire. Without Ctrl held it replaces the selection; with Ctrl held, as sent by key, it
        // adds to it.
        Point middle = new Point((int) microblock.getBounds().getCenterX(), (int) microblock.getBounds().getCenterY());
        drag(middle, middle);
    }

    @Test
    void copiesNoLevelCBlockAloneAndDeletesTheSelectionThroughTheMenu() throws Exception {
        onEventThread(() -> application.open(threeBlocksAndAWire("three blocks.equipment")));
        // With nothing selected, Delete is disabled.
        assertFalse(menuItem(DeleteAction.class).isEnabled(), "nothing selected");

        // the PID block is of level C, which the licence doesn't support: it may not be copied
        select(page().getMicroblocks().get(2));
        assertTrue(menuItem(DeleteAction.class).isEnabled());
        // The level C block can be deleted but not copied or cut.
        assertFalse(menuItem(CopyAction.class).isEnabled());
        assertFalse(menuItem(CutAction.class).isEnabled());
        select(page().getMicroblocks().get(0));
        // With an add block selected alone, Copy is enabled again, so Copy and Cut depend on the
        // selection.
        assertTrue(menuItem(CopyAction.class).isEnabled());

        clickMenuItem(DeleteAction.class);
        // Only the selected block, add001, is gone.
        assertEquals("[add002, pid2ra003]", names());
        // Deleting also clears the selection, so Delete turns disabled.
        assertFalse(menuItem(DeleteAction.class).isEnabled(), "the deleted block is selected no more");
        clickMenuItem(UndoAction.class);
        assertEquals(3, page().getMicroblocks().size());
        // contains is used rather than an exact list, so the check doesn't depend on where the
        // restored block goes in page order.
        assertTrue(names().contains("add001"));
    }

    @Test
    void goesFromASelectedWireToItsSource() throws Exception {
        onEventThread(() -> application.open(threeBlocksAndAWire("three blocks.equipment")));
        // The action is taken from the application's ActionLord, the same object its menus use, so
        // its enabled state can be read directly.
        GoToSourceAction goToSource = application.getActionLord().getAction(GoToSourceAction.class);
        assertFalse(goToSource.isEnabled(), "no wire selected");
        Wire wire = page().getWires().get(0);
        Point start = wire.getJoints().get(0);
        Point next = wire.getJoints().get(1);
        // The midpoint of the wire's first segment lies on the wire.
        Point onWire = new Point((start.x + next.x) / 2, (start.y + next.y) / 2);
        // a press on a wire draws a branch of it; with Ctrl it selects the wire
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
        drag(onWire, onWire);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0);
        // The Ctrl press made the wire the focused object of the selection.
        assertSame(wire, application.getControlProgram().getLogicBlock().getSelectionLord().getFocusedObject());
        assertTrue(goToSource.isEnabled());

        // the right button shows the context menu of what it presses
        LogicBlockCanvas canvas = application.getLogicBlockCanvas();
        onEventThread(() -> {
            // The press has its popup trigger flag set, the argument before the button, with
            // button 3 held, so the canvas shows the context menu of the wire under it. The popup
            // is searched in the same task, right after dispatchEvent returns.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, onWire.x, onWire.y, 1, true, MouseEvent.BUTTON3));
            JPopupMenu popup = showingPopup(application.getFrame());
            for (Component item : popup.getComponents()) {
                // The menu item is found by action type. It runs the action on the selected wire.
                if (item instanceof JMenuItem && ((JMenuItem) item).getAction() instanceof GoToSourceAction)
                    ((JMenuItem) item).doClick();
            }
            return null;
        });
        // the results dialog shows the source, the output the wire is joined to, and selects its block
        Microblock source = null;
        for (Microblock microblock : page().getMicroblocks()) {
            for (com.callazo.logicbuilder.foundation.microblock.Receptacle output : microblock.getOutputReceptacles()) {
                if (!output.getJunctions().isEmpty() && output.getJunctions().get(0).getJunctionContainers().contains(wire))
                    source = microblock;
            }
        }
        // The action selects exactly the source block.
        assertEquals(Collections.singletonList(source), application.getControlProgram().getLogicBlock().getSelectionLord().getMicroblocks());
        onEventThread(() -> {
            for (Window window : Window.getWindows()) {
                // The results dialog is closed by title so it isn't left showing after the test.
                if (window instanceof JDialog && "Source of the Connection".equals(((JDialog) window).getTitle()))
                    window.dispose();
            }
            return null;
        });
    }

    @Test
    void aLockedProgramIsNotEditedUntilItsOwnerUnlocksIt() throws Exception {
        // A new program that the user owns can be locked and unlocked.
        Microblock block = addFromPalette("m$add", new Point(40, 40));
        select(block);
        assertTrue(menuItem(DeleteAction.class).isEnabled());
        assertFalse(menuItem(UnlockControlProgramAction.class).isEnabled());

        onEventThread(() -> {
            // The lock is set through the service directly, as if the program had been locked
            // elsewhere.
            application.getFoundation().getServiceDirector().getService(LockedControlProgramService.class).changeLockState(application.getControlProgram(), true);
            return null;
        });
        // Locking disables editing actions, including undo, and enables Unlock.
        assertFalse(menuItem(DeleteAction.class).isEnabled());
        assertFalse(menuItem(UndoAction.class).isEnabled());
        assertTrue(menuItem(UnlockControlProgramAction.class).isEnabled());

        // a new program has no author, so its user owns it and may unlock it
        clickMenuItem(UnlockControlProgramAction.class);
        assertFalse(application.getControlProgram().isLockedFromUser());
        assertTrue(menuItem(DeleteAction.class).isEnabled());
        // Once the program is unlocked, Unlock is disabled again.
        assertFalse(menuItem(UnlockControlProgramAction.class).isEnabled());
    }

    @Test
    void copiesAndPastesABlockWhereThePageIsPressed() throws Exception {
        Microblock block = addFromPalette("m$add", new Point(40, 40));
        select(block);
        clickMenuItem(CopyAction.class);
        // Paste doesn't drop at once. It takes up the copy, which the next press on the page
        // places.
        clickMenuItem(PasteAction.class);
        // a press on the block, where the copy can't go, leaves it taken up
        select(block);
        assertEquals(1, page().getMicroblocks().size(), application.getStatusBarLord().getMessage());
        assertTrue(application.getStatusBarLord().getMessage().contains("can't go"));
        // (200, 136) is free page, so this press drops the copy with its corner there.
        drag(new Point(200, 136), new Point(200, 136));

        assertEquals(2, page().getMicroblocks().size(), application.getStatusBarLord().getMessage());
        Microblock pasted = page().getMicroblocks().get(1);
        assertEquals(new Point(200, 136), pasted.getBounds().getLocation());
        // The copy's name clashed with the original's, so it is given another.
        assertFalse(pasted.getReferenceName().equals(block.getReferenceName()), "a name the page has already is changed");
        // One undo removes the pasted block only.
        clickMenuItem(UndoAction.class);
        assertEquals(1, page().getMicroblocks().size());
    }

    @Test
    void aPasteTakenUpEndsWithItsProgram() throws Exception {
        select(addFromPalette("m$add", new Point(40, 40)));
        clickMenuItem(CopyAction.class);
        clickMenuItem(PasteAction.class);
        clickMenuItem(NewControlProgramAction.class);
        // Starting a new program drops the paste that was taken up, along with its prompt in the
        // status bar.
        assertFalse(application.getStatusBarLord().getMessage().startsWith("Press where"));
        // the press adds the palette's block to the new program, and drops no paste into the old one
        Microblock added = addFromPalette("m$add", new Point(200, 136));
        assertEquals(1, page().getMicroblocks().size(), application.getStatusBarLord().getMessage());
        assertEquals(new Point(200, 136), added.getBounds().getLocation());
        // The copy is still held after New, so Paste can take it up again in the new program.
        clickMenuItem(PasteAction.class);
        drag(new Point(40, 240), new Point(40, 240));
        // The paste lands at the press point as the second block of the new program.
        assertEquals(new Point(40, 240), page().getMicroblocks().get(1).getBounds().getLocation());
    }

    @Test
    void validatesForTheProgramsClassification() throws Exception {
        onEventThread(() -> application.open(threeBlocksAndAWire("three blocks.equipment")));
        // Display Errors validates the current program and fills the error container.
        clickMenuItem(DisplayErrorsAction.class);
        // the PID block is allowed in ZN programs only
        ErrorList mistakes = application.getErrorContainer().getErrors();
        // The status bar message is used as the failure text, so a failure shows what the
        // validation said.
        assertEquals(1, mistakes.size(), application.getStatusBarLord().getMessage());
        // The error container records which program its errors came from.
        assertSame(application.getControlProgram(), application.getErrorContainer().getCurrentControlProgram());
        // The status bar starts with the count of mistakes.
        assertTrue(application.getStatusBarLord().getMessage().startsWith("1 mistake"));
    }

    /** The compile type item of the classification in the Control Program menu. */
    private JMenuItem compileTypeItem(EquipmentClassification classification) {
        // Like menuItem, but matches any CompileTypeAction by its classification. Enum identity is
        // compared with ==, and it fails with AssertionError when no item has that classification.
        JMenuBar menuBar = application.getFrame().getJMenuBar();
        for (int m = 0; m < menuBar.getMenuCount(); m++) {
            JMenu menu = menuBar.getMenu(m);
            for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
                if (menu.getItem(i) != null && menu.getItem(i).getAction() instanceof CompileTypeAction
                        && ((CompileTypeAction) menu.getItem(i).getAction()).getEquipmentClassification() == classification)
                    return menu.getItem(i);
            }
        }
        throw new AssertionError("no compile type item of " + classification);
    }

    @Test
    void setsTheCompileTypeFromTheMenuButOffersNoUnlicensedOne() throws Exception {
        onEventThread(() -> application.open(threeBlocksAndAWire("three blocks.equipment")));
        onEventThread(() -> {
            // Choosing ZN in the menu changes the open program's classification.
            compileTypeItem(EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN).doClick();
            return null;
        });
        assertSame(EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN, application.getControlProgram().getEquipmentClassification());
        clickMenuItem(DisplayErrorsAction.class);
        // Under ZN, validation finds no mistakes, so the PID block's mistake depended on the
        // classification.
        assertTrue(application.getErrorContainer().getErrors().isEmpty(), application.getStatusBarLord().getMessage());
        // the Carrier classification and the multiblock menu need the licence
        assertThrows(AssertionError.class, () -> compileTypeItem(EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER));
        assertThrows(AssertionError.class, () -> menuItem(AddNewMultiblockAction.class));
    }

    @Test
    void savesAndOpensAgain() throws Exception {
        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 40));
        drag(first.getOutputReceptacles().get(0).getLocation(), second.getInputReceptacles().get(0).getLocation());
        File file = new File(folder, "two adds.equipment");

        // saveAs returns true when the program was written. The status bar message serves as the
        // failure text.
        assertTrue(onEventThread(() -> application.saveAs(file)), application.getStatusBarLord().getMessage());
        assertFalse(application.getControlProgram().isModified());
        // A saved program is unmodified, so Save is disabled.
        assertFalse(menuItem(SaveControlProgramAction.class).isEnabled(), "nothing to save");
        // a change after the save is saved in the same file by Save
        assertNull(onEventThread(() -> application.setReferenceName(second, "supply")));
        assertTrue(menuItem(SaveControlProgramAction.class).isEnabled());
        // The program already has a file from saveAs, so Save writes there with no file dialog.
        clickMenuItem(SaveControlProgramAction.class);
        clickMenuItem(NewControlProgramAction.class);
        // New shows an empty program, so the blocks checked below can only come from the reopened
        // file.
        assertTrue(page().getMicroblocks().isEmpty());
        // the file saved last is the first the Reopen menu offers
        onEventThread(() -> {
            JMenu fileMenu = application.getFrame().getJMenuBar().getMenu(0);
            JMenu reopen = null;
            for (int i = 0; i < fileMenu.getItemCount(); i++) {
                // The Reopen menu is found by its class among the File menu's items. If it is
                // missing, reopen stays null and the test fails with a NullPointerException.
                if (fileMenu.getItem(i) instanceof ReopenMenu)
                    reopen = (JMenu) fileMenu.getItem(i);
            }
            // JMenu.setSelected(true) notifies the menu's MenuListeners that it was selected, as
            // opening it would. Its items are read only after that.
            reopen.setSelected(true);
            // Item 0 is the most recently saved file.
            reopen.getItem(0).doClick();
            return null;
        });
        // The reopened program has the file saved last as its file.
        assertEquals(file, application.getControlProgram().getFile());

        assertEquals(2, page().getMicroblocks().size());
        assertEquals(new Point(240, 40), page().getMicroblocks().get(1).getBounds().getLocation());
        // The rename made after saveAs is in the file, so Save wrote the latest state.
        assertEquals("supply", page().getMicroblocks().get(1).getReferenceName());
        assertEquals(1, page().getWires().size());
        // The wire is still joined to the second block's first input after saving and opening.
        assertEquals(1, page().getMicroblocks().get(1).getInputReceptacles().get(0).getJunctions().size());
    }

    /** Clicks the button of the name in the showing window of the name. */
    private void clickButton(String windowName, String name) throws Exception {
        // component finds the button only in a showing window whose name matches.
        onEventThread(() -> {
            component(windowName, name, JButton.class).doClick();
            return null;
        });
    }

    @Test
    void reordersTheRnetMenuAsOneChangeToUndo() throws Exception {
        onEventThread(() -> application.open(threeBlocksAndAWire("three blocks.equipment")));
        ControlProgram program = application.getControlProgram();
        // A text snapshot of the order from before the dialog, for the check after undo. The
        // default order is [add001, add002, pid2ra003].
        String before = program.getRnetMenuOrder().toString();
        clickMenuItem(EditRnetMenuOrderAction.class);
        onEventThread(() -> {
            component("EditRnetMenuOrderAction", "order", JList.class).setSelectedIndex(2);
            // The checkbox is set to the opposite of the program's current flag, so any change
            // shows.
            component("EditRnetMenuOrderAction", "show-first-value", JCheckBox.class).setSelected(!program.showFirstValueOnSensorFor10Seconds());
            return null;
        });
        // Read after ticking the checkbox but before OK. It still holds the old value, so the
        // dialog changes the program only when confirmed.
        boolean showFirstValue = program.showFirstValueOnSensorFor10Seconds();
        // Moving index 2 up swaps pid2ra003 and add002.
        clickButton("EditRnetMenuOrderAction", "up");
        clickButton("EditRnetMenuOrderAction", "ok");

        // The list is kept and checked again after undo, so the undo restores this same list in
        // place.
        List<Microblock> order = program.getRnetMenuOrder();
        assertEquals("[add001, pid2ra003, add002]", names(order));
        assertEquals(!showFirstValue, program.showFirstValueOnSensorFor10Seconds());
        // Confirming the dialog marks the program modified.
        assertTrue(program.isModified());
        // One undo restores both the order and the flag, so the dialog's OK was one change.
        clickMenuItem(UndoAction.class);
        assertEquals(before, order.toString());
        assertEquals(showFirstValue, program.showFirstValueOnSensorFor10Seconds());
    }

    /**
     * Reference names of the given blocks in list order, in List.toString form.
     */
    private static String names(List<Microblock> microblocks) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Microblock microblock : microblocks)
            names.add(microblock.getReferenceName());
        return names.toString();
    }

    /** Presses the right button on the page at the point and clicks the context menu's item of the action's class. */
    private void clickContextMenuItem(Point at, Class<?> actionClass) throws Exception {
        LogicBlockCanvas canvas = application.getLogicBlockCanvas();
        onEventThread(() -> {
            // The popup trigger flag is set on the button 3 press, so the canvas opens the context
            // menu of whatever is under the point.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, at.x, at.y, 1, true, MouseEvent.BUTTON3));
            // The popup is searched in the same task, right after the press. Every item whose
            // action has exactly the given class is clicked.
            for (Component item : showingPopup(application.getFrame()).getComponents()) {
                if (item instanceof JMenuItem && ((JMenuItem) item).getAction().getClass() == actionClass)
                    ((JMenuItem) item).doClick();
            }
            return null;
        });
    }

    @Test
    void reshapesASelectedWireAsOneChange() throws Exception {
        // The opened program's wire is used, so its joints come from the file.
        onEventThread(() -> application.open(threeBlocksAndAWire("three blocks.equipment")));
        Wire wire = page().getWires().get(0);
        List<Point> before = wire.getCopyOfJoints();
        Point start = before.get(0), end = before.get(1);
        Point onSegment = new Point((start.x + end.x) / 2, (start.y + end.y) / 2);
        // Ctrl turns the press on the wire into selecting it rather than drawing a branch from it.
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
        drag(onSegment, onSegment);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0);
        // The context menu opens at the wire's segment and starts shape editing on the selected
        // wire.
        clickContextMenuItem(onSegment, EditShapeAction.class);

        // a double click on the segment puts a joint there; Enter ends the editing
        LogicBlockCanvas canvas = application.getLogicBlockCanvas();
        onEventThread(() -> {
            // A press, release and click with count 2 and no count-1 events first is enough to add
            // a joint at the segment's midpoint.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, onSegment.x, onSegment.y, 2, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, onSegment.x, onSegment.y, 2, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, onSegment.x, onSegment.y, 2, false, MouseEvent.BUTTON1));
            return null;
        });
        // Enter ends the editing.
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, 0);
        // Exactly one joint was added.
        assertEquals(before.size() + 1, wire.getJointCount(), before + " " + wire.getJoints());
        // The first joint is unchanged, so the wire stays joined at its source.
        assertEquals(before.get(0), wire.getFirstJoint(), "the wire stays joined");
        // One undo restores every joint.
        clickMenuItem(UndoAction.class);
        assertEquals(before, wire.getJoints());
    }

    @Test
    void choosesABlocksPropertyForGraphicsAndKeepsItInTheFile() throws Exception {
        Microblock block = addFromPalette("m$add", new Point(40, 40));
        // The context menu of the block's centre opens that block's graphic properties dialog.
        clickContextMenuItem(new Point((int) block.getBounds().getCenterX(), (int) block.getBounds().getCenterY()), GraphicPropertiesForMicroblockAction.class);
        onEventThread(() -> {
            // The checkbox is named by the block's reference name, a colon and the gain path.
            component("GraphicPropertiesForMicroblockAction", block.getReferenceName() + ":" + LibraryFiles.GAIN_PATH, JCheckBox.class).setSelected(true);
            return null;
        });
        clickButton("GraphicPropertiesForMicroblockAction", "ok");
        // The program's own graphic properties dialog, opened from the menu, holds the comment.
        clickMenuItem(GraphicPropertiesForControlProgramAction.class);
        onEventThread(() -> {
            component("GraphicPropertiesForControlProgramAction", "comment", JTextField.class).setText("on the floor plan");
            return null;
        });
        clickButton("GraphicPropertiesForControlProgramAction", "ok");
        // The GraphicInfo object is kept and read again after the undo, so the undo changes it in
        // place.
        com.callazo.logicbuilder.foundation.services.GraphicPropertyService.GraphicInfo graphicInfo = application.getControlProgram().getGraphicInfo();
        assertEquals("on the floor plan", graphicInfo.getComments());
        assertEquals(1, graphicInfo.getGraphicProperties().size());
        clickMenuItem(UndoAction.class);
        // One undo clears the comment only, so each dialog's OK was its own change.
        assertNull(graphicInfo.getComments());
        assertEquals(1, graphicInfo.getGraphicProperties().size(), "the comment alone is undone");

        File file = new File(folder, "graphics.equipment");
        assertTrue(onEventThread(() -> application.saveAs(file)), application.getStatusBarLord().getMessage());
        // Opening the saved file replaces the program, so the graphic information below is read
        // from the file.
        onEventThread(() -> application.open(file));
        List<com.callazo.logicbuilder.foundation.services.GraphicPropertyService.GraphicProperty> read = application.getControlProgram().getGraphicInfo().getGraphicProperties();
        assertEquals(1, read.size());
        // The property points to the page's own block object in the opened program.
        assertSame(page().getMicroblocks().get(0), read.get(0).getMicroblock());
        // The path read back equals the one chosen: the gain path with "value".
        assertEquals(new com.callazo.logicbuilder.foundation.properties.PathInstance(LibraryFiles.GAIN_PATH, "value"), read.get(0).getPath());
    }

    @Test
    void showsTheSelectedBlockInTheEditOrderAndMovesItThere() throws Exception {
        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 40));
        // the right button selects the block and shows its context menu
        clickContextMenuItem(new Point((int) second.getBounds().getCenterX(), (int) second.getBounds().getCenterY()), ShowInEditOrderAction.class);
        assertSame(second, component("ShowInEditOrderAction", "order", JList.class).getSelectedValue());
        // Moving the second block up puts it before the first in the edit order.
        clickButton("ShowInEditOrderAction", "up");
        clickButton("ShowInEditOrderAction", "ok");

        // The list is kept and read again after the undo, so the undo reorders it in place.
        List<Microblock> editOrder = application.getControlProgram().getLogicBlock().getEditOrder();
        assertEquals(java.util.Arrays.asList(second, first), editOrder);
        clickMenuItem(UndoAction.class);
        assertEquals(java.util.Arrays.asList(first, second), editOrder);
        // The undo restores the order and leaves both blocks on the page.
        assertEquals(2, page().getMicroblocks().size(), "the reorder alone is undone");
    }

    @Test
    void showsALockedProgramsPropertyPageOrderButDoesNotChangeIt() throws Exception {
        addFromPalette("m$add", new Point(40, 40));
        addFromPalette("m$add", new Point(240, 40));
        onEventThread(() -> {
            // Locked through the service, as the lock test does.
            application.getFoundation().getServiceDirector().getService(LockedControlProgramService.class).changeLockState(application.getControlProgram(), true);
            return null;
        });
        clickMenuItem(EditPropertyPageAction.class);
        // The dialog of a locked program still lists both blocks.
        assertEquals(2, component("EditPropertyPageAction", "order", JList.class).getModel().getSize());
        // OK and Up are disabled, so the locked program's order can't be changed from the dialog.
        assertFalse(component("EditPropertyPageAction", "ok", JButton.class).isEnabled());
        assertFalse(component("EditPropertyPageAction", "up", JButton.class).isEnabled());
        // Cancel closes the dialog without changes.
        clickButton("EditPropertyPageAction", "cancel");
    }

    @Test
    void keepsTheProgramsValuesInMetricUnits() throws Exception {
        // The default value set of the program shown at start.
        com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier values = application.getControlProgram().getValueSetLord().getDefaultValueSetIdentifier();
        // The menu item shows a check mark that follows the current program's units.
        assertFalse(menuItem(ToggleMetricAction.class).isSelected());
        clickMenuItem(ToggleMetricAction.class);
        // The menu item switches the default value set to metric units.
        assertTrue(values.isMetric());
        assertTrue(menuItem(ToggleMetricAction.class).isSelected());
        // Changing units marks the program modified.
        assertTrue(application.getControlProgram().isModified());
        // another program shows its own units
        clickMenuItem(NewControlProgramAction.class);
        // The new program's units are not metric, so the check mark follows each program's own
        // setting.
        assertFalse(menuItem(ToggleMetricAction.class).isSelected());
    }

    @Test
    void exportsTheProgramAsASymbolAndImportsItIntoAnother() throws Exception {
        File program = threeBlocksAndAWire("three blocks.equipment");
        onEventThread(() -> application.open(program));
        // The name is given without an extension. The file imported below is three.logicsymbol, so
        // the export adds it.
        File symbol = new File(folder, "three");
        // The modified flag before the export, to show that exporting leaves it as it was.
        boolean modified = application.getControlProgram().isModified();
        // exportSymbol returns null on success, with no file dialog, since the file is given.
        assertNull(onEventThread(() -> application.getActionLord().getAction(ExportSymbolAction.class).exportSymbol(symbol)));
        // Exporting does not change the program's file.
        assertEquals(program, application.getControlProgram().getFile(), "the program keeps its file");
        assertEquals(modified, application.getControlProgram().isModified());

        clickMenuItem(NewControlProgramAction.class);
        // importSymbol returns an ErrorList, and only fatal errors fail the test. The list's text
        // is the failure message.
        ErrorList errors = onEventThread(() -> application.getActionLord().getAction(ImportSymbolAction.class).importSymbol(new File(folder, "three.logicsymbol")));
        assertFalse(errors.hasFatalErrors(), String.valueOf(errors));
        // The import takes up the symbol's logic like a paste, and the press at (0, 96) places it.
        drag(new Point(0, 96), new Point(0, 96));
        // All three blocks are placed, with their names unchanged, since the new page has none of
        // them.
        assertEquals("[add001, add002, pid2ra003]", names());
        assertEquals(1, page().getWires().size());
        // One undo removes all the imported blocks.
        clickMenuItem(UndoAction.class);
        assertTrue(page().getMicroblocks().isEmpty());
    }

    @Test
    void insertsAnImageAndKeepsItInTheSavedFile() throws Exception {
        File png = new File(folder, "logo.png");
        // A 20 by 10 picture with one red pixel at (5, 5). The drawing check looks for it.
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xff0000);
        // ImageIO writes a real PNG that insertImage can read.
        javax.imageio.ImageIO.write(image, "png", png);
        File notAnImage = new File(folder, "notes.png");
        // A file with a PNG name but text content, which insertImage must refuse.
        Files.write(notAnImage.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
        InsertImageAction insertImage = application.getActionLord().getAction(InsertImageAction.class);
        assertTrue(menuItem(InsertImageAction.class).isEnabled());
        // insertImage returns null for a file it can't read as an image, and no figure is added.
        assertNull(onEventThread(() -> insertImage.insertImage(notAnImage)));
        assertTrue(page().getFigures().isEmpty());

        // insertImage returns the figure it added. Its bounds are kept for the drawing check and
        // for the comparison after reopening.
        java.awt.Rectangle bounds = onEventThread(() -> insertImage.insertImage(png)).getBounds();
        // The figure has the picture's own size, 20 by 10.
        assertEquals(new java.awt.Dimension(20, 10), bounds.getSize());
        // The picture is stored in the program's resources under its file name.
        assertTrue(application.getControlProgram().getResourceDirector().getResourceNames().contains("logo.png"));
        LogicBlockCanvas canvas = application.getLogicBlockCanvas();
        int red = onEventThread(() -> {
            BufferedImage shown = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            canvas.paint(shown.getGraphics());
            // The pixel at the figure's corner plus (5, 5) is the picture's red pixel, so the
            // image is drawn at its bounds at full scale. The mask drops the alpha bits.
            return shown.getRGB(bounds.x + 5, bounds.y + 5) & 0xffffff;
        });
        assertEquals(0xff0000, red, "the image is drawn on the page");
        clickMenuItem(UndoAction.class);
        assertTrue(page().getFigures().isEmpty());
        // Undoing removes the figure and the resource it brought.
        assertTrue(application.getControlProgram().getResourceDirector().getResourceNames().isEmpty(), "the undone image leaves the resources");
        onEventThread(() -> {
            // Redo puts both back, so the save below includes the image.
            application.getRedoButton().doClick();
            return null;
        });

        File file = new File(folder, "image.equipment");
        assertTrue(onEventThread(() -> application.saveAs(file)), application.getStatusBarLord().getMessage());
        onEventThread(() -> application.open(file));
        // The opened page has the image as its first figure. The cast fails if that figure is not
        // an ImageFigure.
        com.callazo.logicbuilder.foundation.figures.ImageFigure opened = (com.callazo.logicbuilder.foundation.figures.ImageFigure) page().getFigures().get(0);
        assertEquals(bounds, opened.getBounds());
        // The figure still names its resource after the file is read back.
        assertEquals("logo.png", opened.getResourceName());
    }

    @Test
    void keepsTheSelectionAsAFavoriteAndAddsItToAnotherProgram() throws Exception {
        onEventThread(() -> application.open(threeBlocksAndAWire("three blocks.equipment")));
        // With nothing selected, the item is disabled.
        assertFalse(menuItem(AddSelectionToFavoritesAction.class).isEnabled(), "nothing selected");
        // the level C block, which the licence doesn't support, may not be kept
        select(page().getMicroblocks().get(2));
        assertFalse(menuItem(AddSelectionToFavoritesAction.class).isEnabled());
        select(page().getMicroblocks().get(0));
        assertTrue(menuItem(AddSelectionToFavoritesAction.class).isEnabled());
        // System.nanoTime makes the name differ between runs, so the Favorites item found below is
        // the one kept here.
        String name = "adder " + System.nanoTime();
        // addSelectionToFavorites returns null when the favorite was kept. The name is given
        // directly, so no dialog asks for it.
        assertNull(onEventThread(() -> application.getActionLord().getAction(AddSelectionToFavoritesAction.class).addSelectionToFavorites(name)));

        clickMenuItem(NewControlProgramAction.class);
        onEventThread(() -> {
            // the Favorites menu lists the favorite kept
            JMenu favorites = (JMenu) ((JPopupMenu) menuItem(AddSelectionToFavoritesAction.class).getParent()).getInvoker();
            for (int i = 0; i < favorites.getItemCount(); i++) {
                // The kept favorite appears in the menu under its name, and clicking it readies
                // its blocks for placing.
                if (favorites.getItem(i) != null && name.equals(favorites.getItem(i).getText()))
                    favorites.getItem(i).doClick();
            }
            return null;
        });
        // The press at (0, 0) places the favorite's block on the new page.
        drag(new Point(0, 0), new Point(0, 0));
        // The block keeps its name, since the new page has no block of that name.
        assertEquals("[add001]", names());
        // One undo removes the placed favorite.
        clickMenuItem(UndoAction.class);
        assertTrue(page().getMicroblocks().isEmpty());
    }
}
