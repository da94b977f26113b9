/*
 * Tests library loading and multiblock naming against real files. Each test writes *.mbs archives
 * into the library directory through LibraryFiles, then loads them with a librarian built on the
 * shared glyph lord and a proxy application context. It then checks definition names, defaults and
 * printed messages. Standard output is captured into printed, where the load failures checked here
 * appear, and standard error is silenced; both streams are restored after each test. The library
 * directory is emptied before and after every test, so no test sees another's libraries.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.palette.DefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LibrarianTest {
    private final PrintStream standardOut = System.out;
    private final PrintStream standardErr = System.err;
    /**
     * Collects what is printed to System.out during a test; the failure tests search it for their
     * messages.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** The logic builder's application context as far as libraries go: every level, no overrides of its own. */
    static Foundation.ApplicationContext context() {
        // The proxy answers only two methods: supports always gives true, and the overrides name
        // gives null. Any other call throws UnsupportedOperationException naming the method, so a
        // test fails at once if loading needs more of the context.
        return (Foundation.ApplicationContext) Proxy.newProxyInstance(LibrarianTest.class.getClassLoader(), new Class<?>[]{Foundation.ApplicationContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "supports": return true;
                        case "getMicroblockDefinitionDefaultOverridesName": return null;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @BeforeEach
    void setUp() {
        // Clearing first also removes libraries left by an earlier run that stopped before its
        // tearDown.
        LibraryFiles.clearLibraries();
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
    }

    @AfterEach
    void tearDown() {
        System.setOut(standardOut);
        System.setErr(standardErr);
        LibraryFiles.clearLibraries();
    }

    /**
     * Names come in the order getAllMicroblocks returns the definitions.
     */
    private static List<String> names(Librarian librarian) {
        List<String> names = new ArrayList<>();
        for (MicroblockDefinition definition : librarian.getAllMicroblocks()) {
            names.add(definition.getDefinitionName());
        }
        return names;
    }

    /**
     * Loads every library for the given channels; called with none, the channel list is empty. The
     * channels are copied into a resizable ArrayList rather than passed as the fixed-size
     * Arrays.asList view.
     */
    private static MultiChannelLibrarian load(VendorIdentifier... channels) {
        MultiChannelLibrarian librarian = new MultiChannelLibrarian(GlyphLordPlus.getInstance(), context());
        librarian.loadDefinitions(new ResourceLord(), new LanguageInfo(Locale.ENGLISH), new ArrayList<>(Arrays.asList(channels)));
        return librarian;
    }

    @Test
    void libraryIsLoadedAndListedWithEachChannelsDefaults() throws Exception {
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        MultiChannelLibrarian librarian = load(VendorIdentifier.alc, VendorIdentifier.carrier);

        // Names follow the manifest order, and both definitions load for alc and carrier.
        assertEquals(Arrays.asList("m$add", "m$pid2ra"), names(librarian));
        MicroblockDefinition pid = (MicroblockDefinition) librarian.getDefinition("m$pid2ra");
        // restriction='levelc' and the single allowed ZN classification of m$pid2ra come through
        // as read.
        assertEquals(RestrictionLevel.LevelC, pid.getRestrictionLevel());
        assertEquals(Arrays.asList(EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN), pid.getAllowedEquipmentClassifications());
        PathInstance gain = new PathInstance(LibraryFiles.GAIN_PATH, "value");
        // Right after loading, m$add's gain is the library's own 1.0, not the carrier override.
        assertEquals("1.0", ((MicroblockDefinition) librarian.getDefinition("m$add")).getDefaultValue(gain));

        // a program of the carrier channel switches to the carrier definitions and their overrides
        librarian.equipmentClassificationChanged(new ControlProgram(new LogicBlock(new LogicListInstance()), EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER),
                EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER);
        // The entry of override-defaults_express.xml now applies, giving 2.0.
        assertEquals("2.0", ((MicroblockDefinition) librarian.getDefinition("m$add")).getDefaultValue(gain));
        // Selecting by channel switches back to the definitions without the override.
        librarian.selectDefinitionsForChannel(VendorIdentifier.alc);
        assertEquals("1.0", ((MicroblockDefinition) librarian.getDefinition("m$add")).getDefaultValue(gain));

        // the library's palette entries follow the channel too
        DefinitionPaletteItemDescriptor<?> item = (DefinitionPaletteItemDescriptor<?>) librarian.paletteSectionDefinitions.get(0).getItems().get(0);
        item.switchToChannel(VendorIdentifier.carrier);
        assertEquals("2.0", ((MicroblockDefinition) item.getDefinition()).getDefaultValue(gain));
    }

    @Test
    void damagedLibrariesAreRefusedWithTheirMessageAndTheRestLoads() throws Exception {
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        // Three libraries: one good, one that is no archive at all, and one whose only definition
        // is cut-off XML.
        LibraryFiles.writeDamagedLibrary("broken.mbs");
        Map<String, String> badDefinition = LibraryFiles.sampleLibrary();
        badDefinition.put("manifest.xml", "<manifest><definition path='m$sub.xml'/></manifest>");
        // The replaced manifest lists only m$sub, whose XML ends mid-tag, so reading it fails.
        badDefinition.put("m$sub.xml", "<microblock-definition name='m$sub'");
        LibraryFiles.writeLibrary("sub.mbs", badDefinition);

        // A single-channel LibrarianInstance, loaded without any channel list.
        LibrarianInstance librarian = new LibrarianInstance(GlyphLordPlus.getInstance(), context());
        librarian.loadDefinitions(new ResourceLord(), new LanguageInfo(Locale.ENGLISH));

        // Only the good library's definitions remain; one bad definition gets its whole library
        // refused, as the two sub.mbs messages show.
        assertEquals(Arrays.asList("m$add", "m$pid2ra"), names(librarian));
        String messages = printed.toString();
        // Messages are matched by their start only, so the wording after the opening parenthesis
        // may vary.
        assertTrue(messages.contains("Couldn't load library: broken.mbs (Not a compressed archive"), messages);
        assertTrue(messages.contains("Couldn't read definition m$sub.xml:"), messages);
        assertTrue(messages.contains("Couldn't load library: sub.mbs"), messages);
    }

    @Test
    void withoutALicensedChannelNoLibraryLoads() throws Exception {
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        // No channels at all, so math.mbs is refused with the same load message and no definition
        // appears.
        MultiChannelLibrarian librarian = load();

        assertEquals(new ArrayList<String>(), names(librarian));
        assertTrue(printed.toString().contains("Couldn't load library: math.mbs"));
    }

    @Test
    void multiblockDefinitionsGetFreeNamesAndAreRenamedWhenMerged() throws Exception {
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        LibraryFiles.writeMultiblockBase();
        MultiChannelLibrarian root = load(VendorIdentifier.alc);
        // Both multiblock librarians sit on one root, so each also finds the library's m$add.
        MultiblockManagingLibrarian source = new MultiblockManagingLibrarian(root);
        MultiblockManagingLibrarian destination = new MultiblockManagingLibrarian(root);

        MultiblockDefinition first = source.instantiateNewMultiblockDefinition(null);
        // Names count up within a librarian: mb1, then mb2.
        assertEquals("mb1", first.getDefinitionName());
        assertEquals("mb2", source.instantiateNewMultiblockDefinition(null).getDefinitionName());
        assertSame(first, source.getDefinition("mb1"));
        assertNotNull(source.getDefinition("m$add"));

        // The destination already holds an mb1 of its own.
        destination.instantiateNewMultiblockDefinition(null);
        // The clash on mb1 is settled by renaming: the destination ends with three distinct names,
        // and the source's two definitions now carry mb2 and mb3.
        source.mergeInto(destination);
        assertEquals(Arrays.asList("mb1", "mb2", "mb3"), destination.getDefinitionsForDebugPurposesOnly());
        assertEquals(Arrays.asList("mb2", "mb3"), source.getDefinitionsForDebugPurposesOnly());
    }

    @Test
    void aMultiblockRenamedInAMergeTakesNoNameOfAnotherStillToMerge() throws Exception {
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        LibraryFiles.writeMultiblockBase();
        MultiChannelLibrarian root = load(VendorIdentifier.alc);
        MultiblockManagingLibrarian source = new MultiblockManagingLibrarian(root);
        MultiblockManagingLibrarian destination = new MultiblockManagingLibrarian(root);
        // The source holds mb1 to mb3 and the destination mb1 and mb2. Renaming the source's mb1
        // to the destination's next free name, mb3, would collide with the source's own mb3 still
        // waiting to merge.
        List<MultiblockDefinition> merged = new ArrayList<MultiblockDefinition>();
        for (int i = 0; i < 3; i++)
            merged.add(source.instantiateNewMultiblockDefinition(null));
        destination.instantiateNewMultiblockDefinition(null);
        destination.instantiateNewMultiblockDefinition(null);

        source.mergeInto(destination);
        for (MultiblockDefinition definition : merged)
            assertSame(definition, destination.getDefinition(definition.getDefinitionName()));
    }
}
