/*
 * Checks whether a saved native program opens, which depends on the application context, the
 * serialization context and the classification the file was saved with. Each test saves the same
 * three-block program through HeadlessHost with a chosen classification, then opens it with a
 * renderer built by the helper below. The BeforeEach method writes the sample library first, so
 * the saved blocks' definitions resolve when a file is read.
 */
package com.callazo.logicbuilder.foundation.contexts;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.salamander.foundation.connection.SalEquipmentException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The logic builder's and Snap's application contexts, as the headless renderer opens a program
 * in them; without a licence their licence checks stay in force.
 */
class ApplicationContextsTest {
    /**
     * JUnit gives each test a new temporary folder for its saved files.
     */
    @TempDir
    File folder;

    /** The library the saved programs' blocks come from. */
    @org.junit.jupiter.api.BeforeEach
    void library() throws Exception {
        // Runs before every test, so each test's renderer finds math.mbs in place.
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
    }

    /**
     * A renderer must be initialized before openControlProgram; the helper does both steps so no
     * test can skip initialization.
     */
    private static HeadlessLogicRenderer renderer(com.callazo.logicbuilder.foundation.Foundation.ApplicationContext context,
                                                  SerializationContext serializationContext) throws Exception {
        HeadlessLogicRenderer renderer = new HeadlessLogicRenderer(serializationContext, context);
        renderer.initialize();
        return renderer;
    }

    @Test
    void snapRefusesAnotherToolsFileThatIsNotFromTheCarrierChannel() throws Exception {
        File file = new File(folder, "three blocks.equipment");
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);

        // SnapApplicationContext with the end-user serialization context refuses a file saved with
        // the normal classification, and the test pins the exact message.
        SalEquipmentException refused = assertThrows(SalEquipmentException.class,
                () -> renderer(new SnapApplicationContext(), SerializationContext.EndUser).openControlProgram(file));
        assertEquals("Cannot open this file. The version of this file is not supported by Snap.", refused.getMessage());
        // an all-access tool opens it
        assertEquals(3, renderer(new SnapApplicationContext(), SerializationContext.AllAccessTool).openControlProgram(file).getMicroblocks().size());
    }

    @Test
    void aCarrierFileSavedWithoutPermissionsIsTooOldForSnap() throws Exception {
        File file = new File(folder, "carrier.equipment");
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER);

        // A carrier classification does not help here: the same end-user pairing still refuses the
        // file.
        assertThrows(SalEquipmentException.class, () -> renderer(new SnapApplicationContext(), SerializationContext.EndUser).openControlProgram(file));
    }

    @Test
    void withoutASupersetLicenceTheLogicBuilderOpensCarrierFilesButOffersNoLevelC() throws Exception {
        LogicBuilderApplicationContext context = new LogicBuilderApplicationContext();
        // LogicBuilderApplicationContext supports levels A and B but not C and has no
        // default-overrides name, yet it still opens the carrier file with all three blocks.
        assertTrue(context.supports(RestrictionLevel.LevelA) && context.supports(RestrictionLevel.LevelB));
        assertFalse(context.supports(RestrictionLevel.LevelC));
        assertEquals(null, context.getMicroblockDefinitionDefaultOverridesName());
        File file = new File(folder, "three blocks.equipment");
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER);

        assertEquals(3, renderer(context, SerializationContext.EndUser).openControlProgram(file).getMicroblocks().size());
    }
}
