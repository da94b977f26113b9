/*
 * Saves a small program through the compiled serializer into a temporary folder, then parses the
 * saved bundle's XML with JDOM to check block order and attributes. Each test calls build() first,
 * which registers the two definitions, creates host, serializer and program, and wires sensor1 to
 * the add block's first input only. Whether a test then feeds the second input decides whether a
 * compiled program is written. save() asserts that serializing succeeded and returns the file.
 */
package com.callazo.logicbuilder.foundation.serialize.nativecompiledformat;

import com.callazo.green.common.foundation.bundle.EquipmentBundle;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeHost;
import com.callazo.logicbuilder.foundation.services.ProgramEditing;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Compiles a program of two analog inputs feeding an add block into an equipment file and reads
 * its compiled program back: the blocks in execution order, as the compiled format writes them.
 */
class CompiledProgramTest {
    /**
     * JUnit supplies a fresh temporary directory for each test, so saved files never meet across
     * tests.
     */
    @TempDir
    File folder;

    /**
     * Definition XML keyed by file name; build() adds the input block's definition before it reads
     * both entries.
     */
    private final Map<String, String> entries = LibraryFiles.sampleLibrary();
    private NativeHost host;
    private NativeCompiledSerializer serializer;
    private ControlProgram program;
    private Microblock sensor1;
    private Microblock sensor2;
    private Microblock add;

    private void build() {
        // This definition declares one output named out and no inputs, so wire() can always take
        // output 0 of an input block.
        entries.put("m$ai.xml", "<microblock-definition name='m$ai' display-name-key='ai.name' menu-image-key='ai' reference-name-prefix='ai'><output name='out'/></microblock-definition>");
        LibrarianInstance librarian = new LibrarianInstance(GlyphLordPlus.getInstance(), HeadlessHost.context());
        // Both definitions are parsed from UTF-8 bytes and registered on the librarian before it
        // is handed to the host and the serializer.
        for (String name : Arrays.asList("m$ai", "m$add")) {
            librarian.addDefinitionManually(librarian.instantiateMicroblockDefinition(
                    new ByteArrayInputStream(entries.get(name + ".xml").getBytes(StandardCharsets.UTF_8)), name, new HashMap<>()));
        }
        host = new NativeHost(librarian, HeadlessHost.context());
        serializer = new NativeCompiledSerializer(NativeCompiledConstants.SERIALIZER_INFO, host.serviceDirector, new PatternLord(), librarian, null, null,
                null, GlyphLordPlus.getInstance(), host.controlProgramLord, null, HeadlessHost.context());
        program = host.newProgram();
        program.setCreatedBy("logic builder");
        // The add block is listed first in the add call, yet the order expected below puts it
        // last, so the compiled order follows the wiring, not the add order.
        add = block("m$add", 160, 16);
        sensor1 = block("m$ai", 16, 16);
        sensor2 = block("m$ai", 16, 112);
        new ProgramEditing(program, host.addService).add(add, sensor1, sensor2);
        // Only the first input is fed here; the other test relies on the second input staying
        // open.
        wire(sensor1, add.getInputReceptacles().get(0));
    }

    private Microblock block(String definitionName, int x, int y) {
        MicroblockDefinition definition = (MicroblockDefinition) program.getLibrarian().getDefinition(definitionName);
        Microblock microblock = definition.createMicroblock(program.getValueSetLord().getDefaultValueSetIdentifier());
        ((MicroblockInstance) microblock).setLocation(new Point(x, y));
        return microblock;
    }

    private void wire(Microblock source, com.callazo.logicbuilder.foundation.microblock.Receptacle input) {
        Point from = source.getOutputReceptacles().get(0).getLocation();
        Point to = input.getLocation();
        // Four joints: out of the source, across to 32 left of the input, along to the input's
        // height, then into the input, giving a route with two bends.
        Wire wire = new Wire(Arrays.asList(from, new Point(to.x - 32, from.y), new Point(to.x - 32, to.y), to));
        // Names come from the current wire count, so the first wire is wire0 and the second wire1.
        wire.setReferenceName("wire" + program.getLogicBlock().getLogicList().getWires().size());
        host.addService.addWire(program.getUndoLord(), program.getLogicBlock().getLogicList(), wire, program, program.getLogicBlock(),
                program.getResourceDirector(), program.getGraphicInfo());
    }

    private File save(String name) {
        File file = new File(folder, name + ".equipment");
        // The host's collected errors are the failure message, so a failed save shows what was
        // reported.
        assertTrue(serializer.serializeOutToSpecificFile(file, program, host.saving(program), null, "builder"), host.errors.toString());
        return file;
    }

    /**
     * Returns the value of the first CHRSTR child with the given reference name, or null, which
     * the order strings show as null for the input blocks.
     */
    private static String value(Element block, String referenceName) {
        for (Object child : block.getChildren("CHRSTR")) {
            if (referenceName.equals(((Element) child).getAttributeValue("reference-name")))
                return ((Element) child).getAttributeValue("value");
        }
        return null;
    }

    @Test
    void blocksAreCompiledInExecutionOrderWithTheirInputs() throws Exception {
        build();
        wire(sensor2, add.getInputReceptacles().get(1));
        File file = save("ahu");

        Element root = new SAXBuilder().build(new EquipmentBundle(file).getEntry("ahu.xml").inputStream).getRootElement();
        Element blocks = root.getChild("DIR");
        assertEquals("blocks", blocks.getAttributeValue("reference-name"));
        List<String> order = new ArrayList<>();
        for (Object child : blocks.getChildren("BLK")) {
            Element block = (Element) child;
            // One string per block, made of reference name, definition and inputs, lets a single
            // list comparison check order and content together.
            order.add(block.getAttributeValue("reference-name") + ":" + block.getAttributeValue("definition") + ":" + value(block, "inputs"));
        }
        // the add block runs after both its sources, and reads their outputs' places 0 and 1
        assertEquals(Arrays.asList(sensor1.getReferenceName() + ":m$ai:null", sensor2.getReferenceName() + ":m$ai:null",
                add.getReferenceName() + ":m$add:0,1"), order);
        // Index 2 is the add block, as the order check just proved.
        Element addBlock = (Element) blocks.getChildren("BLK").get(2);
        assertEquals(String.valueOf(add.getUniqueID()), addBlock.getAttributeValue("mb-uid"));
        assertEquals(add.getReferenceName(), addBlock.getAttributeValue("gcp-text"));
        // a program of one value set has no value set of its own values
        assertNull(addBlock.getChild("VALUESET"));
    }

    @Test
    void aProgramWithAnUnfedInputIsSavedWithoutItsCompiledProgram() throws Exception {
        build();
        File file = save("open");

        // save() has already asserted success, so the program is written without its compiled XML
        // entry, and the first reported error is a warning whose source is the add block with the
        // open input.
        assertNull(new EquipmentBundle(file).getEntry("open.xml").inputStream);
        ErrorHolder warning = host.errors.get(0);
        assertEquals(ErrorLevel.WARNING, warning.getErrorLevel());
        assertEquals(add, warning.getFirstSource());
    }
}
