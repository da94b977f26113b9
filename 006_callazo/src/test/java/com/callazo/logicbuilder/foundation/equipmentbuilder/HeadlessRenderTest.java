/*
 * Exercises HeadlessLogicRenderer end to end on the three-block program that HeadlessHost saves.
 * The tests open and preview it, build new programs by appending symbols, text, blocks and points,
 * toggle network visibility, compile to an equipment bundle, and refuse damaged or disallowed
 * input. BeforeAll starts one renderer and saves two copies of the program, one classified ZN and
 * one NORMAL, into a class-wide temporary folder. Every test shares these, so a test that writes a
 * file uses its own file name. The painted helper looks for any non-black pixel in a range of
 * columns, which confirms drawing without comparing images.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.bundle.Entry;
import com.callazo.green.common.foundation.bundle.EquipmentBundle;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.salamander.common.renderer.ControlProgramDescriptor;
import com.callazo.salamander.common.renderer.MicroblockDescriptor;
import com.callazo.salamander.common.renderer.RenderError;
import com.callazo.salamander.foundation.connection.SalEquipmentException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The headless renderer on a program of three blocks and a wire: rendered to an image, compiled
 * into an equipment file, and refused when damaged or not allowed for the classification.
 */
class HeadlessRenderTest {
    /**
     * The folder is static so the files saved in BeforeAll last for every test in the class.
     */
    @TempDir
    static File folder;
    /**
     * A single renderer serves all tests; BeforeAll starts it on the sample library.
     */
    static HeadlessLogicRenderer renderer;
    static File program;
    /** The same program, made for ordinary equipment, where the PID is not allowed. */
    static File normalProgram;

    @BeforeAll
    static void start() throws Exception {
        renderer = HeadlessHost.startRenderer();
        program = new File(folder, "three blocks.equipment");
        // Saved as ZN, where the PID is allowed; the open, append and compile tests use this copy.
        HeadlessHost.saveThreeBlocksAndAWire(program, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN);
        normalProgram = new File(folder, "normal.equipment");
        HeadlessHost.saveThreeBlocksAndAWire(normalProgram, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
    }

    /**
     * Formats each block as referenceName:definitionName in the descriptor's order, so one string
     * comparison checks names, definitions and order together.
     */
    private static List<String> names(List<MicroblockDescriptor> microblocks) {
        List<String> names = new ArrayList<>();
        for (MicroblockDescriptor microblock : microblocks) {
            names.add(microblock.getReferenceName() + ":" + microblock.getDefinitionName());
        }
        return names;
    }

    @Test
    void aProgramOfThreeBlocksAndAWireIsRenderedToAnImage() throws Exception {
        ControlProgramDescriptor descriptor = renderer.openControlProgram(program);
        // Reference names run in creation order: add001, add002, pid2ra003.
        assertEquals("[add001:m$add, add002:m$add, pid2ra003:m$pid2ra]", names(descriptor.getMicroblocks()).toString());

        ControlProgramDescriptor.PreviewInfo preview = descriptor.generatePreviewInfo();
        File png = new File(folder, "three blocks.png");
        // The image is written to PNG and read back, so the checks run on what a file would hold.
        ImageIO.write(preview.image, "png", png);
        BufferedImage image = ImageIO.read(png);
        // The offset 16,16 is where the top-left blocks were saved, so image coordinates equal
        // page coordinates minus this offset.
        assertEquals(new java.awt.Point(16, 16), preview.offset);
        assertTrue(image.getWidth() >= 320 && image.getHeight() > 0, image.getWidth() + "x" + image.getHeight());
        // The first quarter of the columns must hold add001, and the last quarter must hold the
        // PID, which was saved at x 320.
        assertTrue(painted(image, 0, image.getWidth() / 4), "the first block is drawn");
        assertTrue(painted(image, image.getWidth() * 3 / 4, image.getWidth()), "the PID is drawn");
        List<java.awt.Point> wire = ((ControlProgramDescriptorInstance) descriptor).getControlProgram().getLogicBlock().getLogicList().getWire("wire1").getJoints();
        // Takes the midpoint of the wire's first segment, which runs level at the output's y from
        // add002's output to 32 left of the PID input, so the point lies on the line. Subtracting
        // the offset turns it into an image pixel.
        int x = (wire.get(0).x + wire.get(1).x) / 2 - preview.offset.x, y = (wire.get(0).y + wire.get(1).y) / 2 - preview.offset.y;
        assertNotEquals(0, image.getRGB(x, y) & 0xFFFFFF, "the wire shows on the black");
    }

    @Test
    void aSymbolAppendedTwiceIsPlacedBelowItselfWithNewNames() throws Exception {
        // Starts from an empty program; the margins 16 and 15 become the x and y where appended
        // content begins.
        ControlProgramDescriptor descriptor = renderer.createNewControlProgram("ahu", "builder");
        descriptor.setMargins(16, 15);
        descriptor.appendSymbol(new java.io.FileInputStream(program), 15);
        // The second append repeats the same three blocks, and numbering continues from the page,
        // giving add004 to pid2ra006 instead of duplicate names.
        descriptor.appendSymbol(new java.io.FileInputStream(program), 15);

        assertEquals("[add001:m$add, add002:m$add, pid2ra003:m$pid2ra, add004:m$add, add005:m$add, pid2ra006:m$pid2ra]",
                names(descriptor.getMicroblocks()).toString());
        java.awt.Rectangle first = descriptor.getMicroblock("add001").getBounds();
        java.awt.Rectangle second = descriptor.getMicroblock("add004").getBounds();
        // The copy keeps the same x and sits below the first copy by its height plus the gap of
        // 15.
        assertEquals(first.x, second.x);
        assertEquals(first.y + first.height + 15, second.y);
        assertTrue(descriptor.getDuplicateReferenceNames().isEmpty());
        // The expected preview height is two copies, each as tall as add001, plus the single gap
        // of 15.
        assertEquals(2 * first.height + 15, descriptor.generatePreviewInfo().image.getHeight());
        // Bytes that are not a program are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> descriptor.appendSymbol(new java.io.ByteArrayInputStream("no symbol".getBytes()), 15));
    }

    @Test
    void aHeaderTextGoesAboveTheSymbolAndIsSavedWithTheProgram() throws Exception {
        ControlProgramDescriptor descriptor = renderer.createNewControlProgram("ahu", "builder");
        descriptor.setMargins(16, 15);
        // Two header lines come before the symbol; the first is set at size 20 in light grey, and
        // the round trip below checks both values.
        descriptor.appendText("Air handler", 20, java.awt.Color.LIGHT_GRAY, 9, Locale.ENGLISH);
        descriptor.appendText("Revision Date: 01/02/26", 9, java.awt.Color.LIGHT_GRAY, 9, Locale.ENGLISH);
        descriptor.appendSymbol(new java.io.FileInputStream(program), 9);
        // text002 is the second header line, and the symbol's top block must start 9 below its
        // bottom edge.
        java.awt.Rectangle header = ((ControlProgramDescriptorInstance) descriptor).getControlProgram().getLogicBlock().getLogicList().getFigure("text002").getBounds();
        assertEquals(header.y + header.height + 9, descriptor.getMicroblock("add001").getBounds().y);
        assertTrue(painted(descriptor.generatePreviewInfo().image, 0, 8), "the header is drawn");

        File equipment = new File(folder, "headed.equipment");
        // Compiles the page and reopens the result, checking that the header keeps its text,
        // colour and font size and that the three blocks remain.
        descriptor.compile(equipment, false, null, false, false);
        ControlProgramDescriptor opened = renderer.openControlProgram(equipment);
        com.callazo.logicbuilder.foundation.figures.TextFigure text = (com.callazo.logicbuilder.foundation.figures.TextFigure)
                ((ControlProgramDescriptorInstance) opened).getControlProgram().getLogicBlock().getLogicList().getFigure("text001");
        assertEquals("Air handler", text.getText());
        assertEquals(java.awt.Color.LIGHT_GRAY, text.getForeground());
        assertEquals(20, text.getGlyphSet().getFont().getSize());
        assertEquals(3, opened.getMicroblocks().size());

        // as a symbol, its text moves along and is renamed where the page has the name
        descriptor.appendSymbol(new java.io.FileInputStream(equipment), 9);
        java.util.List<com.callazo.logicbuilder.foundation.figures.Figure> figures =
                ((ControlProgramDescriptorInstance) descriptor).getControlProgram().getLogicBlock().getLogicList().getFigures();
        // The page already has text001 and text002, so the header carried in by the symbol becomes
        // text003 and text004.
        assertEquals("[text001, text002, text003, text004]", figures.stream().map(f -> f.getReferenceName()).toList().toString());
        // text003, the first line of the appended header, must start 9 below pid2ra003's top plus
        // 48.
        assertEquals(descriptor.getMicroblock("pid2ra003").getBounds().y + 48 + 9, figures.get(2).getBounds().y);
    }

    @Test
    void aBlockMadeNetworkVisibleIsSoInTheDefaultValueSet() throws Exception {
        ControlProgramDescriptor descriptor = renderer.openControlProgram(program);
        MicroblockDescriptor add = descriptor.getMicroblock("add002");
        // add002 starts hidden; after setNetworkVisible(true) it reads as visible through the
        // default value set.
        assertFalse(add.isNetworkVisible(null));
        add.setNetworkVisible(true);
        assertTrue(add.isNetworkVisible(descriptor.getDefaultValueSet()));
        assertFalse(add.isDigitial());
        // The PID refuses network visibility with LogicRendererException.
        assertThrows(com.callazo.salamander.common.renderer.LogicRendererException.class,
                () -> descriptor.getMicroblock("pid2ra003").setNetworkVisible(true));
    }

    @Test
    void aBlockAndAPointAreAppendedBelowThePageWithTheirSettings() throws Exception {
        ControlProgramDescriptor descriptor = renderer.createNewControlProgram("ahu", "builder");
        descriptor.setMargins(16, 15);
        // Blocks are appended by definition name: the first at the margins, 16,15, and the next
        // below it by its height plus 9. An unknown name throws.
        MicroblockDescriptor first = descriptor.appendMicroblock("m$add", 9);
        MicroblockDescriptor second = descriptor.appendMicroblock("m$add", 9);
        assertEquals("add001", first.getReferenceName());
        assertEquals(new java.awt.Point(16, 15), first.getBounds().getLocation());
        assertEquals(new java.awt.Point(16, first.getBounds().y + first.getBounds().height + 9), second.getBounds().getLocation());
        assertThrows(IllegalArgumentException.class, () -> descriptor.appendMicroblock("m$none", 9));

        // Appending the saved program as an AI point adds its three blocks, making five, and the
        // point's first block, renamed add003, is network-visible while add001 is not.
        descriptor.appendPoint(new java.io.FileInputStream(program), 9,
                new com.callazo.salamander.foundation.project.Point("Zone temp", com.callazo.salamander.foundation.types.PointType.AI, false, true, true));
        assertEquals(5, descriptor.getMicroblocks().size());
        assertFalse(first.isNetworkVisible(null));
        assertTrue(descriptor.getMicroblock("add003").isNetworkVisible(null), "the point's block shows on the graphic");
    }

    /** True when a pixel of the columns is not the black of the background. */
    private static boolean painted(BufferedImage image, int fromX, int toX) {
        for (int x = fromX; x < toX; x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0)
                    return true;
            }
        }
        return false;
    }

    @Test
    void compilingWritesAnEquipmentFileWithItsPreviewAndCompiledProgram() throws Exception {
        File equipment = new File(folder, "ahu.equipment");
        // Compiles the ZN program for ZN, where every block is allowed, with builder as the
        // creator name.
        List<RenderError> errors = renderer.compile(program, equipment, false, false, true, null, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN, "builder");

        assertTrue(errors.isEmpty(), errors.toString());
        EquipmentBundle bundle = new EquipmentBundle(equipment);
        // The preview entry of the written bundle must decode as an image.
        assertNotNull(ImageIO.read(bundle.getEntry(Entry.preview).inputStream));
        // the adds' inputs are fed by no block, so there is no execution order to compile
        assertNull(bundle.getEntry("ahu.xml").inputStream);
        // Reopening the compiled file returns the creator name passed to compile and all three
        // blocks.
        ControlProgramDescriptor opened = renderer.openControlProgram(equipment);
        assertEquals("builder", opened.getCreatedBy());
        assertEquals(3, opened.getMicroblocks().size());
    }

    @Test
    void aBlockNotAllowedForTheClassificationStopsCompiling() {
        File equipment = new File(folder, "normal-out.equipment");
        // Compiling the NORMAL program for NORMAL gives exactly one error, whose first source is
        // the PID, and writes no output file.
        List<RenderError> errors = renderer.compile(normalProgram, equipment, false, false, false, null, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL, "builder");

        assertEquals(1, errors.size(), errors.toString());
        assertEquals("pid2ra003", ((com.callazo.logicbuilder.foundation.microblock.Microblock) ((ErrorHolder) errors.get(0)).getFirstSource()).getReferenceName());
        assertFalse(equipment.exists());
        // validate follows the classification passed to it, not the saved one: the ZN file fails
        // for NORMAL, and the NORMAL file passes for ZN.
        assertFalse(renderer.validate(program, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL));
        assertTrue(renderer.validate(normalProgram, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN));
    }

    @Test
    void aDamagedFileIsRefusedWithItsMessage() throws Exception {
        File damaged = new File(folder, "damaged.equipment");
        // Plain text saved under an equipment file name.
        Files.write(damaged.toPath(), "not a program".getBytes(StandardCharsets.UTF_8));

        SalEquipmentException refused = assertThrows(SalEquipmentException.class, () -> renderer.openControlProgram(damaged));
        // The refusal message ends with the file's name.
        assertTrue(refused.getMessage().endsWith("damaged.equipment"), refused.getMessage());
        // compile reports the same message as a RenderError instead of throwing, writes no output,
        // and validate then returns false.
        List<RenderError> errors = renderer.compile(damaged, new File(folder, "out.equipment"), false, false, false, null,
                EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN, "builder");
        assertEquals(refused.getMessage(), errors.get(0).getMessage(new LanguageInfo(Locale.ENGLISH)));
        assertFalse(new File(folder, "out.equipment").exists());
        assertFalse(renderer.validate(damaged, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN));

        File notes = new File(folder, "notes.txt");
        Files.write(notes.toPath(), "three blocks".getBytes(StandardCharsets.UTF_8));
        // A text file is refused the same way, with a message ending in its name.
        SalEquipmentException wrongType = assertThrows(SalEquipmentException.class, () -> renderer.openControlProgram(notes));
        assertTrue(wrongType.getMessage().endsWith("notes.txt"), wrongType.getMessage());
    }
}
