/*
 * Two tests of merging copied blocks into an open program. The first copies the two adds and their
 * wire and pastes them through the paste service. It drops them 200 units down, then checks the
 * merge callbacks, names, positions, edit order, IDs and wire name, and finally undoes the paste.
 * The second opens one file twice and merges one copy into the other with an interaction that
 * fails on the first name clash. It checks that mergeComplete is still reported. The `told` field
 * records each merge callback in order, and JUnit's per-method instances give each test an empty
 * list.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext;
import com.callazo.logicbuilder.foundation.equipmentbuilder.ControlProgramDescriptorInstance;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer;
import com.callazo.logicbuilder.foundation.equipmentbuilder.SerializeOutNativeFileInteraction;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.test.TestFoundationCreator;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The two adds of the three-block program and the wire leaving them copied and pasted below the
 * program's blocks: they join the program under new reference names and IDs, and one undo takes
 * them off again.
 */
class PasteServiceTest {
    @TempDir
    File folder;

    private final List<String> told = new ArrayList<>();

    /**
     * Records every callback as text so the test can assert their order.
     */
    private final MergeService.MergeInteraction mergeInteraction = new MergeService.MergeInteraction() {
        public void mergeStarted() {
            told.add("started");
        }

        public void mergeComplete() {
            told.add("complete");
        }

        // Only records the clash; the renaming to add004 and add005 is done by the service.
        public void conflictingReferenceNameFound(Microblock microblock, LogicList microblockLogicList) {
            told.add("conflict " + microblock.getReferenceName());
        }

        // Accepts any new value sets; the first test's expected list has no such entry, so its
        // paste brings none.
        public boolean promptToEnableValueSets(ValueSetIdentifierLord destinationValueSetIdentifierLord, List<MergeService.MergingValueSetIdentifier> newValueSetIdentifiers) {
            told.add("value sets " + newValueSetIdentifiers);
            return true;
        }
    };

    /**
     * No window exists in these tests, so repaint and edit-stop notices are ignored.
     */
    private static final EditorInteraction NO_WINDOW = new EditorInteraction() {
        public void needsRepainting(DirtyRegion dirtyRegion) {
        }

        public void editingStopped(DirtyRegion dirtyRegion) {
        }
    };

    /**
     * Lists the top page's blocks as "name at x,y" in page order, so names and positions are
     * checked together.
     */
    private static List<String> blocks(ControlProgram program) {
        List<String> blocks = new ArrayList<>();
        for (Microblock microblock : program.getLogicBlock().getLogicList().getMicroblocks())
            blocks.add(microblock.getReferenceName() + " at " + microblock.getLocation().x + "," + microblock.getLocation().y);
        return blocks;
    }

    @Test
    void copiedBlocksArePastedWithNewNamesWhereTheyAreDroppedAndUndoneAsOne() throws Exception {
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        File file = new File(folder, "three blocks.equipment");
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN);
        InternationalizationLord lord = new InternationalizationLord();
        LanguageInfo languageInfo = lord.getCurrentApplicationLanguageInfo();
        Foundation foundation = new Foundation(new LogicBuilderApplicationContext());
        foundation.initialize(lord.getResourceLord(), lord.getLanguageFontRelations(), languageInfo, false, null);
        HeadlessLogicRenderer renderer = new HeadlessLogicRenderer(SerializationContext.EndUser, foundation.getApplicationContext());
        renderer.initializeForTesting(foundation, lord);
        ControlProgram program = ((ControlProgramDescriptorInstance) renderer.openControlProgram(file)).getControlProgram();
        // A page holding just the two adds and wire1, so pid2ra003 is not part of the copy.
        LogicListInstance adds = new LogicListInstance();
        adds.addMicroblock(program.getLogicBlock().getMicroblock("add001"));
        adds.addMicroblock(program.getLogicBlock().getMicroblock("add002"));
        adds.addWire(program.getLogicBlock().getLogicList().getWire("wire1"));
        SerializeOutNativeFileInteraction errors = new SerializeOutNativeFileInteraction(program, languageInfo);
        // The paste reads the clipboard, so this copy must succeed first.
        assertTrue(foundation.getServiceDirector().getService(CopyService.class).copy(program, program.getLogicBlock(), adds, languageInfo, errors, lord));

        final List<ErrorHolder> pasteErrors = new ArrayList<>();
        // The paste interaction reports fatal errors only after a serialization error has been
        // collected, and it finds no error holders by ID.
        MergeEditor editor = foundation.getServiceDirector().getService(PasteService.class).paste(new PasteService.PasteInteraction() {
            public boolean hasFatalErrors() {
                return !pasteErrors.isEmpty();
            }

            public LanguageInfo getLanguageInfo() {
                return languageInfo;
            }

            public void reportSerializationError(ErrorHolder errorHolder) {
                pasteErrors.add(errorHolder);
            }

            public void notifySerializationStarted(String informationAboutSerialization) {
            }

            public void notifySerializationComplete(ControlProgram controlProgram) {
            }

            public ErrorHolder getErrorHolder(String errorId) {
                return null;
            }
        }, mergeInteraction, program, program.getLogicBlock(), program.getValueSetLord(), languageInfo, program.getUndoLord(), program, NO_WINDOW, lord);
        // Drops the pasted blocks 200 units below their source: add001 at 16,16 becomes add004 at
        // 16,216, and add002 at 160,16 becomes add005 at 160,216.
        editor.setFinalLocation(new Point(0, 200), false);

        // Both pasted names clash with the originals, so one conflict is reported for each,
        // between start and completion.
        assertEquals(List.of("started", "conflict add001", "conflict add002", "complete"), told);
        // The new names continue numbering after pid2ra003, giving 004 and 005.
        assertEquals(List.of("add001 at 16,16", "add002 at 160,16", "pid2ra003 at 320,16", "add004 at 16,216", "add005 at 160,216"), blocks(program));
        // The pasted blocks are appended to the edit order, so the fifth entry is add005.
        assertEquals("add005", program.getLogicBlock().getEditOrder().get(4).getReferenceName());
        // the pasted blocks get IDs above those read from the file, and the copied wire a name of its own
        assertEquals(List.of(4L, 5L), List.of(program.getLogicBlock().getMicroblock("add004").getUniqueID(),
                program.getLogicBlock().getMicroblock("add005").getUniqueID()));
        // The pasted wire is second in the page's wire list, after the original.
        assertEquals("wire12", program.getLogicBlock().getLogicList().getWires().get(1).getReferenceName());

        // A single undo removes both pasted blocks, so the whole paste was recorded as one step.
        new UndoService().undo(program.getUndoLord(), program, NO_WINDOW);
        assertEquals(List.of("add001 at 16,16", "add002 at 160,16", "pid2ra003 at 320,16"), blocks(program));
    }

    @Test
    void aMergeThatFailsMidwayFailsAndStillEnds() throws Exception {
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        File file = new File(folder, "three blocks.equipment");
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN);
        TestFoundationCreator.forceLibrarianReinstantiationNextTime();
        TestFoundationCreator creator = new TestFoundationCreator();
        // The same file is opened twice, so every block in the copy has a name already used in the
        // program.
        ControlProgram program = creator.openControlProgram(file);
        ControlProgram copy = creator.openControlProgram(file);
        // the copy's blocks take the program's names, and this interaction fails on the first of them
        TestFoundationCreator.NoConflictsExpectedMergeInteraction interaction = new TestFoundationCreator.NoConflictsExpectedMergeInteraction() {
            public void mergeComplete() {
                told.add("complete");
            }
        };
        // The failure surfaces as JUnit 3's AssertionFailedError and propagates out of merge.
        assertThrows(junit.framework.AssertionFailedError.class, () -> creator.merge(interaction, copy, program, new Point(0, 0), new Point(0, 200)));
        // Only "complete" was recorded: the merge still reports completion after failing midway.
        assertEquals(List.of("complete"), told);
    }
}
