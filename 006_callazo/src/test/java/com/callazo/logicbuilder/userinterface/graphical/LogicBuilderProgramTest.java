package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the logic builder, started through Application.start and driven through its
 * palette, logic page, buttons and menus (needs a display, e.g. Xvfb). Where a file dialog would
 * open, the test gives the file.
 */
class LogicBuilderProgramTest {
    @TempDir
    File folder;
    private Application application;

    @BeforeEach
    void start() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        LibraryFiles.clearLibraries();
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        application = onEventThread(Application::start);
    }

    @AfterEach
    void stop() throws Exception {
        if (application != null)
            SwingUtilities.invokeAndWait(() -> application.getFrame().dispose());
    }

    private static <T> T onEventThread(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    private LogicList page() {
        return application.getControlProgram().getLogicBlock().getLogicList();
    }

    /** A press and release of the mouse on the logic page. */
    private void drag(Point from, Point to) throws Exception {
        LogicBlockCanvas canvas = application.getLogicBlockCanvas();
        onEventThread(() -> {
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, from.x, from.y, 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, to.x, to.y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Presses the palette's button of the definition and then the logic page at the point. */
    private Microblock addFromPalette(String definitionName, Point at) throws Exception {
        onEventThread(() -> {
            application.getLogicBuilderPalette().getButton(definitionName).doClick();
            return null;
        });
        drag(at, at);
        return page().getMicroblocks().get(page().getMicroblocks().size() - 1);
    }

    private File threeBlocksAndAWire(String name) {
        File file = new File(folder, name);
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
        return file;
    }

    @Test
    void opensANativeFileAndRefusesADamagedOne() throws Exception {
        File file = threeBlocksAndAWire("three blocks.equipment");
        ControlProgram opened = onEventThread(() -> application.open(file));

        assertSame(opened, application.getControlProgram());
        assertEquals(3, page().getMicroblocks().size());
        assertEquals(1, page().getWires().size());
        assertTrue(application.getFrame().getTitle().contains("three blocks.equipment"), application.getFrame().getTitle());

        File damaged = new File(folder, "damaged.equipment");
        Files.write(damaged.toPath(), "not a program".getBytes(StandardCharsets.UTF_8));
        assertNull(onEventThread(() -> application.open(damaged)));
        assertSame(opened, application.getControlProgram());
        assertTrue(application.getStatusBarLord().getMessage().startsWith("Not opened"), application.getStatusBarLord().getMessage());
    }

    @Test
    void addsTwoBlocksFromThePaletteAndWiresThemButNotALevelCBlock() throws Exception {
        assertFalse(application.getLogicBuilderPalette().getButton("m$pid2ra").isEnabled(), "level C needs its licence feature");

        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 40));
        assertEquals(2, page().getMicroblocks().size());
        assertEquals(new Point(40, 40), first.getBounds().getLocation());
        assertFalse(first.getReferenceName().equals(second.getReferenceName()));
        // a press on the page with no palette button pressed adds nothing
        drag(new Point(500, 300), new Point(500, 300));
        assertEquals(2, page().getMicroblocks().size());

        drag(first.getOutputReceptacles().get(0).getLocation(), second.getInputReceptacles().get(1).getLocation());
        assertEquals(1, page().getWires().size());
        assertEquals(1, second.getInputReceptacles().get(1).getJunctions().size());
        assertTrue(second.getInputReceptacles().get(0).getJunctions().isEmpty());
    }

    @Test
    void undoesAndRedoesTheEditsWithItsButtons() throws Exception {
        assertFalse(application.getUndoButton().isEnabled());
        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 40));
        drag(first.getOutputReceptacles().get(0).getLocation(), second.getInputReceptacles().get(0).getLocation());
        assertTrue(application.getUndoButton().isEnabled());
        assertFalse(application.getRedoButton().isEnabled());

        onEventThread(() -> {
            application.getUndoButton().doClick();
            application.getUndoButton().doClick();
            return null;
        });
        assertEquals(1, page().getMicroblocks().size());
        assertTrue(page().getWires().isEmpty());
        assertTrue(application.getRedoButton().isEnabled());

        onEventThread(() -> {
            application.getRedoButton().doClick();
            application.getRedoButton().doClick();
            return null;
        });
        assertEquals(2, page().getMicroblocks().size());
        assertEquals(1, page().getWires().size());
        assertFalse(application.getRedoButton().isEnabled());
    }

    @Test
    void movesABlockAndUndoesAndRedoesTheMove() throws Exception {
        Microblock block = addFromPalette("m$add", new Point(40, 40));
        Point middle = new Point((int) block.getBounds().getCenterX(), (int) block.getBounds().getCenterY());
        drag(middle, new Point(middle.x + 100, middle.y + 60));
        assertEquals(new Point(140, 100), block.getBounds().getLocation());
        assertTrue(application.getControlProgram().isModified());

        onEventThread(() -> {
            application.getUndoButton().doClick();
            return null;
        });
        assertEquals(new Point(40, 40), block.getBounds().getLocation());
        assertEquals(1, page().getMicroblocks().size(), "the move alone is undone, not the add");

        onEventThread(() -> {
            application.getRedoButton().doClick();
            return null;
        });
        assertEquals(new Point(140, 100), block.getBounds().getLocation());
        assertFalse(application.getRedoButton().isEnabled());
    }

    @Test
    void findsAndReplacesANameAsOneChange() throws Exception {
        onEventThread(() -> application.open(threeBlocksAndAWire("three blocks.equipment")));
        assertEquals(2, onEventThread(() -> application.findReplace("ADD", "sum", false)).size());
        assertEquals("[sum001, sum002, pid2ra003]", names());
        assertEquals("2 found, 2 replaced", application.getStatusBarLord().getMessage());

        onEventThread(() -> {
            application.getUndoButton().doClick();
            return null;
        });
        assertEquals("[add001, add002, pid2ra003]", names());
        assertEquals(0, onEventThread(() -> application.findReplace("ADD", "sum", true)).size());
    }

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

        assertNull(onEventThread(() -> application.setReferenceName(first, "supply_temp")));
        assertEquals("supply_temp", first.getReferenceName());
        // a name must start with a letter, and no other block may have it
        assertTrue(onEventThread(() -> application.setReferenceName(second, "2nd block")) != null);
        assertTrue(onEventThread(() -> application.setReferenceName(second, "SUPPLY_TEMP")) != null);
        assertEquals(secondName, second.getReferenceName());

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
        com.callazo.logicbuilder.foundation.interfaces.Path gain = new com.callazo.logicbuilder.foundation.properties.PathInstance(LibraryFiles.GAIN_PATH, "value");
        com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier values = application.getControlProgram().getValueSetLord().getDefaultValueSetIdentifier();
        String before = block.getPropertyValue(gain, values);

        assertNull(onEventThread(() -> application.setPropertyValue(block, "gain", "2.5")));
        assertEquals("2.5", block.getPropertyValue(gain, values));
        assertTrue(onEventThread(() -> application.setPropertyValue(block, "gain", "fast")) != null);
        assertEquals("2.5", block.getPropertyValue(gain, values));

        onEventThread(() -> {
            application.getUndoButton().doClick();
            return null;
        });
        assertEquals(before, block.getPropertyValue(gain, values));
    }

    @Test
    void validatesForTheProgramsClassification() throws Exception {
        onEventThread(() -> application.open(threeBlocksAndAWire("three blocks.equipment")));
        ErrorList mistakes = onEventThread(application::validate);
        // the PID block is allowed in ZN programs only
        assertEquals(1, mistakes.size(), application.getStatusBarLord().getMessage());
        assertTrue(application.getStatusBarLord().getMessage().startsWith("1 mistake"));
    }

    @Test
    void savesAndOpensAgain() throws Exception {
        Microblock first = addFromPalette("m$add", new Point(40, 40));
        Microblock second = addFromPalette("m$add", new Point(240, 40));
        drag(first.getOutputReceptacles().get(0).getLocation(), second.getInputReceptacles().get(0).getLocation());
        File file = new File(folder, "two adds.equipment");

        assertTrue(onEventThread(() -> application.saveAs(file)), application.getStatusBarLord().getMessage());
        assertFalse(application.getControlProgram().isModified());
        onEventThread(() -> application.open(file));

        assertEquals(2, page().getMicroblocks().size());
        assertEquals(new Point(240, 40), page().getMicroblocks().get(1).getBounds().getLocation());
        assertEquals(1, page().getWires().size());
        assertEquals(1, page().getMicroblocks().get(1).getInputReceptacles().get(0).getJunctions().size());
    }
}
