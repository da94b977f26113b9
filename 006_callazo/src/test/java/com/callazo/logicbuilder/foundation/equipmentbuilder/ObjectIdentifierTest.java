/*
 * Gives a BACnet object an instance number through
 * MicroblockDescriptorInstance.setObjectIDInstance and checks the result on the block's
 * properties. The test registers a minimal "m$ai" definition with one object identifier and the
 * sample "m$add" definition in one librarian. It builds a program from that librarian and creates
 * one block of each type in the default value set. A number set on the sensor replaces the stored
 * instance number and marks it as user preset. On the add block the same call throws a
 * LogicRendererException.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeHost;
import com.callazo.salamander.common.renderer.LogicRendererException;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The renderer's host gives a block's BACnet object a specific instance number.
 */
class ObjectIdentifierTest {
    /**
     * Path to the OBJID property inside the "logic-builder" DIR; the assertions pair it with an
     * attribute name to read one value.
     */
    private static final String OBJECT_ID = "DIR[@reference-name='logic-builder']/OBJID[@reference-name='ai-object-identifier']";

    @Test
    void theObjectIdentifierTakesTheInstanceNumberInPlaceOfAnAssignedOne() throws Exception {
        LibrarianInstance librarian = new LibrarianInstance(GlyphLordPlus.getInstance(), HeadlessHost.context());
        // The inline definition starts with instance number 0 and is-value-user-preset false, so
        // both assertions below can only pass if the setter changed each value.
        String definition = "<microblock-definition name='m$ai' display-name-key='ai.name' menu-image-key='ai' reference-name-prefix='ai'><output name='out'/>"
                + "<properties><DIR reference-name='logic-builder'><OBJID reference-name='ai-object-identifier' is-value-user-preset='false'"
                + " object-instance-number='0'/></DIR></properties></microblock-definition>";
        librarian.addDefinitionManually(librarian.instantiateMicroblockDefinition(new ByteArrayInputStream(definition.getBytes(StandardCharsets.UTF_8)),
                "m$ai", new HashMap<>()));
        // The sample add block is the failure case: the call on it below ends in "has no object
        // identifier".
        librarian.addDefinitionManually(librarian.instantiateMicroblockDefinition(
                new ByteArrayInputStream(LibraryFiles.sampleLibrary().get("m$add.xml").getBytes(StandardCharsets.UTF_8)), "m$add", new HashMap<>()));
        ControlProgram program = new NativeHost(librarian, HeadlessHost.context()).newProgram();
        // The block is created in the default value set, and the reads below use that same
        // identifier, so they see the values the setter wrote.
        Microblock sensor = ((MicroblockDefinition) program.getLibrarian().getDefinition("m$ai")).createMicroblock(program.getValueSetLord().getDefaultValueSetIdentifier());

        // A single call writes 42 into object-instance-number and flips is-value-user-preset to
        // "true".
        new MicroblockDescriptorInstance(sensor, program).setObjectIDInstance(42);
        assertEquals("42", sensor.getPropertyValue(new PathInstance(OBJECT_ID, "object-instance-number"), program.getValueSetLord().getDefaultValueSetIdentifier()));
        assertEquals("true", sensor.getPropertyValue(new PathInstance(OBJECT_ID, "is-value-user-preset"), program.getValueSetLord().getDefaultValueSetIdentifier()));

        Microblock add = ((MicroblockDefinition) program.getLibrarian().getDefinition("m$add")).createMicroblock(program.getValueSetLord().getDefaultValueSetIdentifier());
        // The reference name is set first because the exception message names the block by it, as
        // "add1".
        add.setReferenceName("add1");
        assertEquals("The microblock add1 has no object identifier",
                assertThrows(LogicRendererException.class, () -> new MicroblockDescriptorInstance(add, program).setObjectIDInstance(42)).getMessage());
    }
}
