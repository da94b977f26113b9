/*
 * Drives the add, delete, move and undo services against one ControlProgram the way the editor
 * would, with blocks parsed from the sample library. Each test adds blocks through ProgramEditing
 * and joins them with a wire through addService.addWire. It then checks reference names, unique
 * IDs, edit and menu order, and whether receptacle junctions hold the wire, before and after undo
 * and redo. JUnit makes a new instance per test method, so the fields give every test a fresh
 * program and undo history.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Builds a program of three library blocks and a wire through the add service, and deletes,
 * moves, undoes and redoes as the editor does.
 */
class AddDeleteUndoTest {
    /**
     * Blocks are not taken from this program's library but from definitions parsed in block().
     */
    private final ControlProgram program = new ControlProgram(new ControlProgramLord(), null, new LanguageInfo(Locale.ENGLISH));
    private final LogicBlock page = program.getLogicBlock();
    private final LogicList list = page.getLogicList();
    private final AddService addService = new AddService();
    private final DeleteService deleteService = new DeleteService();
    private final UndoService undoService = new UndoService();
    /**
     * The repaint and stop callbacks do nothing, so the tests check model state only.
     */
    private final EditorInteraction editor = new EditorInteraction() {
        public void needsRepainting(DirtyRegion dirtyRegion) {
        }

        public void editingStopped(DirtyRegion dirtyRegion) {
        }
    };

    /**
     * Same pairing as in NativeHost: add and delete each get the other, over one shared ordering
     * service.
     */
    AddDeleteUndoTest() {
        OrderedMicroblockListService orderService = new OrderedMicroblockListService();
        addService.initialize(deleteService, orderService, new SizeService());
        deleteService.initialize(addService, orderService);
    }

    /** A microblock of the sample library's definition, placed at the point. */
    private Microblock block(String definitionName, int x, int y) {
        // Each call reads the sample library again and parses a fresh definition into a new
        // librarian, then makes the block for the program's default value set.
        Map<String, String> library = LibraryFiles.sampleLibrary();
        MicroblockDefinitionInstance definition = (MicroblockDefinitionInstance) new LibrarianInstance(GlyphLordPlus.getInstance(), null)
                .instantiateMicroblockDefinition(new ByteArrayInputStream(library.get(definitionName + ".xml").getBytes(StandardCharsets.UTF_8)), definitionName, new HashMap<>());
        Microblock microblock = definition.createMicroblock(program.getValueSetLord().getDefaultValueSetIdentifier());
        ((MicroblockInstance) microblock).setLocation(new Point(x, y));
        return microblock;
    }

    private void add(Microblock microblock) {
        // Each block is added in its own call, so names and IDs follow call order.
        new ProgramEditing(program, addService).add(microblock);
    }

    /**
     * A receptacle counts as joined when any of its junctions lists the wire among its containers,
     * so connection is checked without comparing coordinates.
     */
    private static boolean joined(Receptacle receptacle, Wire wire) {
        for (Junction junction : receptacle.getJunctions()) {
            if (junction.getJunctionContainers().contains(wire))
                return true;
        }
        return false;
    }

    @Test
    void programOfThreeBlocksAndAWireIsBuiltDeletedAndRestored() {
        Microblock first = block("m$add", 16, 16);
        Microblock second = block("m$add", 160, 16);
        Microblock pid = block("m$pid2ra", 320, 16);
        add(first);
        add(second);
        add(pid);
        Receptacle from = second.getOutputReceptacles().get(0);
        Receptacle to = pid.getInputReceptacles().get(0);
        // Three joints: out of the second add block, across to 16 left of the target input, then
        // into the first input of the third block.
        Wire wire = new Wire(Arrays.asList(from.getLocation(), new Point(to.getLocation().x - 16, from.getLocation().y), to.getLocation()));
        wire.setReferenceName("wire1");
        addService.addWire(program.getUndoLord(), list, wire, program, page, program.getResourceDirector(), program.getGraphicInfo());

        // The name counter runs on across definitions, so the third block is pid2ra003 rather than
        // restarting at 001; IDs 1 to 3 and both orders follow the add order.
        assertEquals(Arrays.asList("add001", "add002", "pid2ra003"), Arrays.asList(first.getReferenceName(), second.getReferenceName(), pid.getReferenceName()));
        assertEquals(Arrays.asList(1L, 2L, 3L), Arrays.asList(first.getUniqueID(), second.getUniqueID(), pid.getUniqueID()));
        assertEquals(Arrays.asList(first, second, pid), page.getEditOrder());
        assertEquals(Arrays.asList(first, second, pid), program.getRnetMenuOrder());
        assertTrue(joined(from, wire) && joined(to, wire));
        assertTrue(program.isModified());

        // deleting the middle block parts it from the wire; undo puts it back in its place
        deleteService.delete(program, page, second, editor);
        assertEquals(Arrays.asList(first, pid), page.getEditOrder());
        assertFalse(joined(from, wire));
        undoService.undo(program.getUndoLord(), program, editor);
        assertEquals(Arrays.asList(first, second, pid), page.getEditOrder());
        assertEquals(Arrays.asList(first, second, pid), program.getRnetMenuOrder());
        assertTrue(joined(from, wire));

        // undoing the wire's add removes it; redo brings it back, connected
        undoService.undo(program.getUndoLord(), program, editor);
        assertTrue(list.getWires().isEmpty());
        assertFalse(joined(to, wire));
        assertTrue(program.getUndoLord().hasRedos());
        undoService.redo(program.getUndoLord(), program, editor);
        assertSame(wire, list.getWires().get(0));
        assertTrue(joined(from, wire) && joined(to, wire));
    }

    @Test
    void twoBlocksMovedWithTheirWireStayJoinedAndTheUndoPutsThemBack() {
        Microblock first = block("m$add", 16, 16);
        Microblock second = block("m$add", 160, 16);
        add(first);
        add(second);
        Receptacle from = first.getOutputReceptacles().get(0);
        Receptacle to = second.getInputReceptacles().get(0);
        Wire wire = new Wire(Arrays.asList(new Point(from.getLocation()), new Point(to.getLocation().x - 16, from.getLocation().y), new Point(to.getLocation())));
        wire.setReferenceName("wire1");
        addService.addWire(program.getUndoLord(), list, wire, program, page, program.getResourceDirector(), program.getGraphicInfo());
        // A copy taken before the move, kept for the undo check.
        Point fromBefore = new Point(from.getLocation());
        // The moved list holds everything on the page, both blocks and the wire, so all shift by
        // (32,16) together.
        LogicListInstance moved = new LogicListInstance();
        moved.addAll(list);
        MoveService moveService = new MoveService(new SizeService());

        moveService.moveLogicList(new Point(32, 16), moved);
        // After the shift, the moved items' connections are rebuilt against the page's list.
        ConnectionAssistant.breakAndRemakeConnections(moved, list);
        // The memento records the opposite offset (-32,-16), which undo applies to return the
        // items; the four empty lists carry no wire mementos, labels or wires.
        moveService.createMoveMemento(program.getUndoLord(), list, moved, editor, new Point(-32, -16), program, new ArrayList<WireMoveMemento>(),
                new ArrayList<Label.LabelToken>(), new ArrayList<Wire>(), new ArrayList<Wire>());
        // (160,16) plus (32,16) gives (192,32); the wire's first joint moves by the same offset.
        assertEquals(new Point(192, 32), second.getBounds().getLocation());
        assertEquals(new Point(fromBefore.x + 32, fromBefore.y + 16), wire.getJoints().get(0));
        assertTrue(joined(from, wire) && joined(to, wire));

        undoService.undo(program.getUndoLord(), program, editor);
        // Undo takes the first block back to (16,16) and the wire joint to its copied point, and
        // removes nothing.
        assertEquals(new Point(16, 16), first.getBounds().getLocation());
        assertEquals(fromBefore, wire.getJoints().get(0));
        assertTrue(joined(from, wire) && joined(to, wire));
        assertEquals(2, list.getMicroblocks().size(), "the move alone is undone");

        undoService.redo(program.getUndoLord(), program, editor);
        // Redo shifts again: (16,16) plus (32,16) gives (48,32).
        assertEquals(new Point(48, 32), first.getBounds().getLocation());
        assertTrue(joined(from, wire) && joined(to, wire));
    }

    @Test
    void aTakenReferenceNameIsReplacedByTheNextFreeNumberedOne() {
        // The first block takes add001; add002 is free, so the named block keeps it; ADD001
        // clashes with add001 ignoring case and is replaced by the next free number, add003, since
        // 002 is taken.
        add(block("m$add", 16, 16));
        Microblock named = block("m$add", 16, 96);
        named.setReferenceName("add002");
        add(named);
        Microblock clash = block("m$add", 16, 176);
        clash.setReferenceName("ADD001");
        add(clash);

        assertEquals("add002", named.getReferenceName());
        assertEquals("add003", clash.getReferenceName());
    }
}
