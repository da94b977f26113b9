/*
 * Builds a program holding a multiblock that wraps one add block, and checks two things. First,
 * saving the program to a native file and opening it again gives logic that compares equal, until
 * a block inside the multiblock is moved. Second, marking the multiblock secure changes its drawn
 * color, its minimum builder version and the program's format version, and setting the ZN
 * signature locks it from the user. host() loads the add definition into a librarian before any
 * program is made, so that multiblock() can look it up by name. fill() paints a block and samples
 * one pixel to read its color.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.LogicListCompareInteraction;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.secure.SecureMicroblockHelper;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeHost;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.ProgramEditing;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A multiblock holding an add block, saved in a native file and opened again; made secure, it is
 * drawn in the secure color and needs a newer builder.
 */
class MultiblockTest {
    /**
     * JUnit gives each test a fresh temporary folder, so the saved equipment file does not outlive
     * the test.
     */
    @TempDir
    File folder;

    /**
     * Holds what the comparison reports: one entry per mismatch, or the single entry "same" when
     * the lists match, so a test can assert the exact report.
     */
    private final List<String> mismatches = new ArrayList<>();
    /**
     * Passed to Utility.compareLogicLists, which reports into it; its two callbacks only append to
     * mismatches.
     */
    private final LogicListCompareInteraction comparison = new LogicListCompareInteraction() {
        public void reportMismatch(String mismatch) {
            mismatches.add(mismatch);
        }

        public void sucess() {
            mismatches.add("same");
        }
    };

    /**
     * Writes the multiblock base library files, then reads the m$add definition from the sample
     * library's XML and adds it to a new librarian by hand, so that getDefinition("m$add") finds
     * it later. The returned host supplies new programs, the serializer, the add service and the
     * error list.
     */
    private NativeHost host() throws Exception {
        LibraryFiles.writeMultiblockBase();
        LibrarianInstance librarian = new LibrarianInstance(GlyphLordPlus.getInstance(), HeadlessHost.context());
        librarian.addDefinitionManually(librarian.instantiateMicroblockDefinition(
                new ByteArrayInputStream(LibraryFiles.sampleLibrary().get("m$add.xml").getBytes(StandardCharsets.UTF_8)), "m$add", new HashMap<>()));
        return new NativeHost(librarian, HeadlessHost.context());
    }

    /**
     * Makes a new multiblock definition and creates its block at (160, 16), then places one add
     * block named add1 at (32, 32) inside the definition's logic block. The first test reads add1
     * back by name from the opened copy. The returned multiblock is not yet in the program, so
     * callers add it through ProgramEditing.
     */
    private static Multiblock multiblock(ControlProgram program) {
        ValueSetIdentifier values = program.getValueSetLord().getDefaultValueSetIdentifier();
        MultiblockDefinition definition = program.getLibrarian().instantiateNewMultiblockDefinition(null);
        Multiblock multiblock = (Multiblock) definition.createMicroblock(values);
        ((MicroblockInstance) multiblock).setLocation(new Point(160, 16));
        Microblock inner = ((MicroblockDefinition) program.getLibrarian().getDefinition("m$add")).createMicroblock(values);
        inner.setReferenceName("add1");
        ((MicroblockInstance) inner).setLocation(new Point(32, 32));
        definition.getLogicBlock().getLogicList().addMicroblock(inner);
        definition.getLogicBlock().getEditOrder().add(inner);
        return multiblock;
    }

    /**
     * Paints the block at scale 1 onto a 300 by 100 RGB image and returns the pixel 30 to the
     * right of and 4 below the top-left corner of the block's bounds. For example, bounds starting
     * at (160, 16) sample pixel (190, 20), so the bounds must fit inside the image.
     */
    private static Color fill(Microblock microblock, ValueSetIdentifier values) {
        BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        microblock.paint(graphics, 1f, null, values);
        graphics.dispose();
        return new Color(image.getRGB(microblock.getBounds().x + 30, microblock.getBounds().y + 4));
    }

    @Test
    void aMultiblockIsSavedAndOpenedWithItsLogic() throws Exception {
        NativeHost host = host();
        ControlProgram program = host.newProgram();
        program.setCreatedBy("tester");
        Multiblock multiblock = multiblock(program);
        new ProgramEditing(program, host.addService).add(multiblock);
        File file = new File(folder, "multi.equipment");
        // The save returns true on success, and host.errors serves as the failure message, so a
        // failed save shows why it failed.
        assertTrue(host.serializer.serializeOutToSpecificFile(file, program, host.saving(program), null, "tester"), host.errors.toString());

        // Reads the file back in the end-user context; the first microblock of the opened program
        // must again be a multiblock instance.
        ControlProgram opened = host.serializer.serializeInSpecificFile(file, true, host.opening(), null, SerializationContext.EndUser);
        assertNotNull(opened, host.errors.toString());
        Microblock openedMultiblock = opened.getLogicBlock().getLogicList().getMicroblocks().get(0);
        assertTrue(openedMultiblock instanceof MultiblockInstance);
        // Comparing from origin (0, 0), the whole list, including the multiblock's inner logic,
        // must yield the single report "same".
        Utility.compareLogicLists(program.getLogicBlock().getLogicList(), opened.getLogicBlock().getLogicList(), new Point(0, 0), comparison);
        assertEquals(List.of("same"), mismatches);
        // The equality check with all three flags false must hold between the built multiblock and
        // the reopened one.
        assertTrue(((MultiblockInstance) multiblock).equals(openedMultiblock, false, false, false));

        // a block moved inside the multiblock makes the programs differ
        ((MicroblockInstance) ((Multiblock) openedMultiblock).getLogicBlock().getLogicList().getMicroblock("add1")).setLocation(new Point(40, 32));
        // Cleared so that only the second comparison's report remains.
        mismatches.clear();
        Utility.compareLogicLists(program.getLogicBlock().getLogicList(), opened.getLogicBlock().getLogicList(), new Point(0, 0), comparison);
        // The report names the block by its reference name and gives both locations in
        // Point.toString form, so any change to that message format breaks this assertion.
        assertEquals(List.of("Microblock 'add1' lies at java.awt.Point[x=32,y=32] and java.awt.Point[x=40,y=32]"), mismatches);
        assertFalse(((MultiblockInstance) multiblock).equals(openedMultiblock, false, false, false));
    }

    @Test
    void aSecureMultiblockIsDrawnInTheSecureColorAndNeedsANewerBuilder() throws Exception {
        NativeHost host = host();
        ControlProgram program = host.newProgram();
        ValueSetIdentifier values = program.getValueSetLord().getDefaultValueSetIdentifier();
        MultiblockInstance multiblock = (MultiblockInstance) multiblock(program);
        new ProgramEditing(program, host.addService).add(multiblock);
        // Points the shared secure helper at this program before any security change is made.
        SecureMicroblockHelper.INSTANCE.setCurrentControlProgramContainer(() -> program);
        // Before it is secure, the multiblock needs builder version 6.0, and its sampled pixel is
        // (60, 48, 80).
        assertEquals(6.0f, multiblock.getMinimumVersion());
        assertEquals(new Color(60, 48, 80), fill(multiblock, values));

        // The security property is set first and securityChanged() is called after it; then the
        // block reports secure, needs 6.1 and is drawn (0, 148, 255).
        multiblock.setNonUserEditablePropertyValue(MultiblockInstance.SECURITY_PATH, "true", values);
        multiblock.securityChanged();
        assertTrue(multiblock.isSecure());
        assertEquals(6.1f, multiblock.getMinimumVersion());
        assertEquals(new Color(0, 148, 255), fill(multiblock, values));
        // the program holding it is secure, and is saved with its permissions from now on
        assertTrue(program.isSecure());
        // Notifying the helper after the change moves the program's format version to
        // WithPermissions.
        SecureMicroblockHelper.INSTANCE.securityChanged();
        assertEquals(FormatVersion.WithPermissions, program.getFormatVersion());

        // overridden ZN rules lock the multiblock from the user
        assertFalse(multiblock.isLockedFromUser());
        // Before the ZN signature property is set the block is not locked; setting it to "true"
        // locks it.
        multiblock.setNonUserEditablePropertyValue(Multiblock.ZN_SIGNATURE_PATH, "true", values);
        assertTrue(multiblock.isLockedFromUser());
    }
}
