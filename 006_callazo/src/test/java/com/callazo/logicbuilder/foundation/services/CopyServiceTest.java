/*
 * Checks that the copy service puts a program's blocks on the clipboard as native-format bytes,
 * leaving out the PID block, and that a copy with nothing left to copy fails. The test writes a
 * sample library and a saved three-block program to a temporary folder, initializes a foundation
 * and a headless renderer, and opens the program. It then copies the whole top page and reads the
 * clipboard bytes back through the native serializer to see which blocks came through. A second
 * copy of the PID alone must return false and leave the clipboard's bytes as they were.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext;
import com.callazo.logicbuilder.foundation.equipmentbuilder.ControlProgramDescriptorInstance;
import com.callazo.logicbuilder.foundation.equipmentbuilder.EquipmentBuilderSerializeInBufferInteraction;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer;
import com.callazo.logicbuilder.foundation.equipmentbuilder.SerializeOutNativeFileInteraction;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Copying blocks of a program to the clipboard in the logic builder without a licence: blocks of
 * LevelC stay behind.
 */
class CopyServiceTest {
    /**
     * JUnit creates and deletes this folder for each test, so the saved program never outlives the
     * test.
     */
    @TempDir
    File folder;

    @Test
    void copiedBlocksReachTheClipboardInTheNativeFormatWithoutTheRestrictedOnes() throws Exception {
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        File file = new File(folder, "three blocks.equipment");
        // The saved program holds add001, add002 and pid2ra003 plus a wire, which is what the name
        // assertions below rely on.
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN);
        InternationalizationLord lord = new InternationalizationLord();
        Foundation foundation = new Foundation(new LogicBuilderApplicationContext());
        foundation.initialize(lord.getResourceLord(), lord.getLanguageFontRelations(), lord.getCurrentApplicationLanguageInfo(), false, null);
        HeadlessLogicRenderer renderer = new HeadlessLogicRenderer(SerializationContext.EndUser, foundation.getApplicationContext());
        // The renderer has to be initialized with the foundation before it can open the program
        // file.
        renderer.initializeForTesting(foundation, lord);
        ControlProgram program = ((ControlProgramDescriptorInstance) renderer.openControlProgram(file)).getControlProgram();
        CopyService copyService = foundation.getServiceDirector().getService(CopyService.class);
        // Collects serialization problems during a copy; the same instance is passed to both copy
        // calls.
        SerializeOutNativeFileInteraction errors = new SerializeOutNativeFileInteraction(program, lord.getCurrentApplicationLanguageInfo());

        // The copy is given the whole top page of the program and returns true because at least
        // one block was copied.
        assertTrue(copyService.copy(program, program.getLogicBlock(), program.getLogicBlock().getLogicList(), lord.getCurrentApplicationLanguageInfo(), errors, lord));
        // Copying writes to the clipboard only and does not remove anything from the program.
        assertEquals(3, program.getLogicBlock().getLogicList().getMicroblocks().size(), "the program keeps its blocks");
        // The clipboard holds a byte array under the paste service's data flavor, the same flavor
        // a paste reads back.
        byte[] copied = (byte[]) ClipboardAssistant.getClipboard().getData(PasteService.dataFlavor);
        // Deserializes the copied bytes into a separate program named "[copy]" so its blocks can
        // be listed; the program on screen is not touched.
        ControlProgram pasted = foundation.getServiceDirector().getService(BufferSerializationService.class).getSerializerForClass(NativeSerializer.class)
                .serializeInFromBuffer(copied, "[copy]", false, new EquipmentBuilderSerializeInBufferInteraction(lord.getCurrentApplicationLanguageInfo(), new ErrorList()),
                        lord, SerializationContext.EndUser);
        List<String> names = new ArrayList<>();
        for (Microblock microblock : pasted.getLogicBlock().getLogicList().getMicroblocks()) {
            names.add(microblock.getReferenceName());
        }
        // Of the three blocks only the two adds arrive, in page order, so pid2ra003 was left out
        // of the copy.
        assertEquals(List.of("add001", "add002"), names);

        // the PID alone: nothing is left to copy, and the clipboard keeps what it held
        LogicListInstance pidOnly = new LogicListInstance(program.getLogicBlock().getLogicList().getMicroblock("pid2ra003"));
        // With the PID excluded nothing remains, so copy returns false.
        assertFalse(copyService.copy(program, program.getLogicBlock(), pidOnly, lord.getCurrentApplicationLanguageInfo(), errors, lord));
        // Comparing against the earlier bytes proves a failed copy does not overwrite the
        // clipboard.
        assertArrayEquals(copied, (byte[]) ClipboardAssistant.getClipboard().getData(PasteService.dataFlavor));
    }
}
