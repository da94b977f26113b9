/*
 * Exercises static helpers of the native format on their own, with no host or library: tidying
 * wire joints, matching files to the open filter by extension, moving a file aside before a save
 * and fixing its extension, clearing a user lock after a rename, and reading equipment
 * classifications back from their keys and values. Tests that touch files use a JUnit temporary
 * directory.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.WireOptimizer;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.SerializerFormat;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The pieces of the native file format that already run: wire tidying before a save, the open
 * filter of program files, and the backup a save keeps until it succeeds.
 */
class NativeFilePiecesTest {

    @Test
    void wiresKeepOnlyEndsAndBends() {
        // The repeated (0,0) and (8,0), which lies on the straight run from (0,0) to (16,0), are
        // expected to go, leaving the two ends and the bend at (16,0); the call is expected to
        // return true.
        Wire wire = new Wire(Arrays.asList(new Point(0, 0), new Point(0, 0), new Point(8, 0), new Point(16, 0), new Point(16, 8)));
        assertTrue(WireOptimizer.optimizeJoints(wire));
        assertEquals(Arrays.asList(new Point(0, 0), new Point(16, 0), new Point(16, 8)), wire.getJoints());

        // At (16,0) the wire reverses toward (8,0), so that joint is expected to stay and all
        // three remain, though the call still returns true.
        Wire turningBack = new Wire(Arrays.asList(new Point(0, 0), new Point(16, 0), new Point(8, 0)));
        assertTrue(WireOptimizer.optimizeJoints(turningBack));
        assertEquals(3, turningBack.getJointCount(), "a joint where the wire turns back is a bend");

        // A wire of two equal joints is expected to come back with false.
        assertFalse(WireOptimizer.optimizeJoints(new Wire(Arrays.asList(new Point(4, 4), new Point(4, 4)))));
    }

    @Test
    void openFilterMatchesProgramExtensionsOnly(@TempDir Path dir) {
        FileFilterEx programs = SerializerFormat.getAppropriateFileFilter(null, "control-program-file-description", ".equipment", ".logic", ".logicsource");
        List<FileFilterEx> filters = Arrays.asList(programs);

        // Matching ignores case, needs the text after the dot to be one of the listed extensions
        // in full, and never accepts a directory.
        assertSame(programs, FileFilterEx.getMatchingFileFiter(new File(dir.toFile(), "Pump.LOGIC"), filters));
        assertSame(programs, FileFilterEx.getMatchingFileFiter(new File(dir.toFile(), "Pump.logicsource"), filters));
        assertNull(FileFilterEx.getMatchingFileFiter(new File(dir.toFile(), "Pumplogic"), filters));
        assertNull(FileFilterEx.getMatchingFileFiter(new File(dir.toFile(), "Pump.logicx"), filters));
        assertNull(FileFilterEx.getMatchingFileFiter(dir.toFile(), filters), "directories never match");
    }

    @Test
    void saveBackupMovesTheOldFileAside(@TempDir Path dir) throws Exception {
        File file = dir.resolve("Pump.equipment").toFile();
        // makeBackup returns null when the file does not exist; otherwise the file is moved away
        // and the returned backup holds its bytes.
        assertNull(FileSerializationService.makeBackup(file), "nothing to back up");

        Files.write(file.toPath(), new byte[]{1, 2, 3});
        File backup = FileSerializationService.makeBackup(file);
        assertFalse(file.exists());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(backup.toPath()));

        String[] allowed = {".equipment", ".logicsymbol"};
        // With the flag true an allowed extension in another case is rewritten to the wanted one,
        // with it false it is kept, and a name whose extension is not allowed gets the wanted
        // extension appended.
        assertEquals("Pump.equipment", FileSerializationService.ensureFileHasCorrectExtension(new File("Pump.EQUIPMENT"), ".equipment", allowed, true).getName());
        assertEquals("Pump.EQUIPMENT", FileSerializationService.ensureFileHasCorrectExtension(new File("Pump.EQUIPMENT"), ".equipment", allowed, false).getName());
        assertEquals("Pump.txt.equipment", FileSerializationService.ensureFileHasCorrectExtension(new File("Pump.txt"), ".equipment", allowed, true).getName());
    }

    @Test
    void userLockIsClearedOnlyWhenTheFileWasRenamed() {
        ControlProgram sameName = lockedProgram("Pump.equipment", "Pump.equipment");
        // The last-saved name and the current file name match, so the lock stays; in the next case
        // they differ and it is cleared.
        FileSerializationService.clearUserLockIfFileHasBeenRenamedInOS(sameName, null);
        assertTrue(sameName.isLockedFromUser());

        ControlProgram renamed = lockedProgram("Pump.equipment", "Fan.equipment");
        FileSerializationService.clearUserLockIfFileHasBeenRenamedInOS(renamed, null);
        assertFalse(renamed.isLockedFromUser());
    }

    /**
     * A bare program on an empty logic list, locked, whose last-saved name and file can be set
     * apart.
     */
    private static ControlProgram lockedProgram(String lastSavedName, String fileName) {
        ControlProgram program = new ControlProgram(new LogicBlock(new LogicListInstance()), EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
        program.setLockedFromUser(ControlProgram.LockedState.locked);
        program.setLastSavedFileName(lastSavedName);
        program.setFile(new File(fileName));
        return program;
    }

    @Test
    void classificationKeysAndValuesReadBackTheSameClassification() {
        for (EquipmentClassification classification : new EquipmentClassification[]{EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL, EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM}) {
            // Each classification must come back as the same constant from its value string and
            // from its serialization key.
            assertSame(classification, EquipmentClassification.getEquipmentClassificationFromValue(classification.getValueAsString()));
            assertSame(classification, EquipmentClassification.getEquipmentClassificationFromSerializationKey(classification.getSerializationKey(), false));
        }
        // A null key with true falls back to the normal classification, an unknown key with false
        // gives null, and an unknown value throws.
        assertSame(EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL, EquipmentClassification.getEquipmentClassificationFromSerializationKey(null, true));
        assertNull(EquipmentClassification.getEquipmentClassificationFromSerializationKey("unknown", false));
        assertThrows(IllegalArgumentException.class, () -> EquipmentClassification.getEquipmentClassificationFromValue("x"));
    }
}
