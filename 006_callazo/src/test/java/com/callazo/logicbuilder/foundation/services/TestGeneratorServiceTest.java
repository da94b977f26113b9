/*
 * Checks the Java setup code that the test generator service writes for an open program. After
 * opening the saved three-block program, the test adds a value set whose name has quotes and whose
 * locale is German. It selects add002 and the first wire. The generated code is split into lines:
 * the value set comes first, then the blocks in page order, then the wire, and the selection calls
 * come last. Selected items get variable names of their own. A second call generates code for the
 * selection alone and must leave out the unselected PID block.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext;
import com.callazo.logicbuilder.foundation.equipmentbuilder.ControlProgramDescriptorInstance;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The unit test setup code generated for a saved program of three blocks and a wire, opened
 * again: the value sets, every block and the wire, then the selection.
 */
class TestGeneratorServiceTest {
    @TempDir
    File folder;

    @Test
    void generatedCodeRebuildsTheProgramAndItsSelection() throws Exception {
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        File file = new File(folder, "three blocks.equipment");
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN);
        InternationalizationLord lord = new InternationalizationLord();
        Foundation foundation = new Foundation(new LogicBuilderApplicationContext());
        foundation.initialize(lord.getResourceLord(), lord.getLanguageFontRelations(), lord.getCurrentApplicationLanguageInfo(), false, null);
        HeadlessLogicRenderer renderer = new HeadlessLogicRenderer(SerializationContext.EndUser, foundation.getApplicationContext());
        renderer.initializeForTesting(foundation, lord);
        ControlProgram program = ((ControlProgramDescriptorInstance) renderer.openControlProgram(file)).getControlProgram();
        // The quoted name exercises string escaping, and Locale.GERMANY is written out as the
        // language tag "de-DE".
        program.getValueSetLord().createValueSet("Site \"B\"", false, program, Locale.GERMANY, true);
        // Selecting add002 and the wire changes their variable names to selectedMicroblock1 and
        // selectedWire1.
        program.getLogicBlock().getSelectionLord().addMicroblock(program.getLogicBlock().getLogicList().getMicroblock("add002"));
        program.getLogicBlock().getSelectionLord().addWire(program.getLogicBlock().getLogicList().getWires().get(0));

        TestGeneratorService service = new TestGeneratorService(foundation.getServiceDirector());
        String code = service.generateCode(program, true);
        String[] lines = code.split("\n");

        // The quotes in the name come out escaped inside the Java string literal, and the locale
        // is rebuilt with Locale.forLanguageTag.
        assertEquals("ValueSetIdentifier valueSet1 = controlProgram.getValueSetLord().createValueSet(\"Site \\\"B\\\"\", false, creator, java.util.Locale.forLanguageTag(\"de-DE\"), true);", lines[0]);
        // Unselected and selected blocks are counted separately: add001 is microblock1, add002 is
        // selectedMicroblock1, and pid2ra003 is microblock2.
        assertTrue(lines[1].startsWith("Microblock microblock1 = creator.addMicroblock(\"m$add\", \"add001\", controlProgram, new Point("), lines[1]);
        assertTrue(lines[2].startsWith("Microblock selectedMicroblock1 = creator.addMicroblock(\"m$add\", \"add002\""), lines[2]);
        assertTrue(lines[3].startsWith("Microblock microblock2 = creator.addMicroblock(\"m$pid2ra\", \"pid2ra003\""), lines[3]);
        // Only the start and end of the wire line are checked; the point list between them is not
        // compared.
        assertTrue(lines[4].startsWith("Wire selectedWire1 = creator.addWire(new Point[] {new Point("), lines[4]);
        assertTrue(lines[4].endsWith("}, controlProgram.getLogicBlock(), controlProgram, Type.ANALOG, false, true);"), lines[4]);
        // The selection is rebuilt last, the block before the wire, and each generated line ends
        // with a newline.
        assertTrue(code.endsWith("controlProgram.getLogicBlock().getSelectionLord().addMicroblock(selectedMicroblock1);\n"
                + "controlProgram.getLogicBlock().getSelectionLord().addWire(selectedWire1);\n"), code);

        // the selection alone: the value sets and the selected items, nothing else
        String selection = service.generateCodeForSelection(program, program.getLogicBlock());
        // The selection-only code names the selected block and wire but has no line for pid2ra003.
        assertTrue(selection.contains("selectedMicroblock1") && selection.contains("selectedWire1") && !selection.contains("pid2ra003"), selection);
    }
}
