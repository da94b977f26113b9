/*
 * Runs the logic builder foundation through a fixed sequence from main. Two validation rules run
 * first, on programs built from a RuleLogic library. Then a MultiChannelLibrarian loaded from
 * files on disk feeds the editing, saving and rendering steps. The steps share files rather than
 * objects: saveAndOpen creates the programs folder beside the library directory and writes
 * damaged.equipment there, and renderHeadless, called after it, writes and reads that same folder.
 * LibraryHost is the application context given to the librarian and to the native host, and
 * printPage is how each step shows a program's top page.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.Feature;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.MultiChannelLibrarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.OrderedMicroblockListService;
import com.callazo.logicbuilder.foundation.services.ProgramEditing;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeHost;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.SizeService;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;
import java.util.Locale;

import static com.callazo.logicbuilder.foundation.TestLogic.join;
import static com.callazo.logicbuilder.foundation.validation.rules.RuleLogic.block;
import static com.callazo.logicbuilder.foundation.validation.rules.RuleLogic.input;
import static com.callazo.logicbuilder.foundation.validation.rules.RuleLogic.output;

/**
 * Plays the logic builder host for the controller rules: a small library, one UNI program whose
 * heating PID is wired to the cooling output, and one ZN program with 701 counted blocks and an
 * OCL block; each is validated by its rule and the mistakes are printed in the words of the
 * logic builder's bundle. Then it loads microblock libraries and lists their
 * blocks per channel, builds a program of three blocks and a wire with the editing services, saves
 * it as a native file and opens it again. Last it plays the equipment builder: the headless
 * renderer renders the program to an image, compiles it into an equipment file, builds a program
 * from it as a symbol below two lines of text, copies it to the clipboard without a licence and
 * refuses a damaged file; the copied blocks are pasted back 200 below. The saved program holds a
 * multiblock with an add of its own.
 */
public final class LogicBuilderExample {

    /**
     * Only static methods; no instances are made.
     */
    private LogicBuilderExample() {
    }

    public static void main(String[] args) throws Exception {
        RuleLogic library = new RuleLogic();
        // Each name registered here is fetched later by the same string through librarian. Only
        // m$setpt is given a category, and the others use the one-argument define.
        library.define("m$bclockx1");
        library.define("m$setpt", MicroblockCategory.Setpoint, null);
        library.define("m$rs");
        library.define("m$pid2ra");
        library.define("m$pid2da");
        library.define("m$add");
        library.define("m$ocl");
        Librarian librarian = library.librarian();

        // The third argument lists input names and the fourth output names, as the input and
        // output lookups in the joins below show. setpoint takes zone and offers HT and CL, sensor
        // offers zone, and heating takes sp.
        Microblock setpoint = block("sp1", librarian.getDefinition("m$setpt"), Arrays.asList("zone"), Arrays.asList("HT", "CL"), null);
        Microblock sensor = block("rs1", librarian.getDefinition("m$rs"), Collections.emptyList(), Arrays.asList("zone"), null);
        Microblock heating = block("pid1", librarian.getDefinition("m$pid2ra"), Arrays.asList("sp"), Collections.emptyList(), null);
        // The first join is a plain sensor-to-setpoint link. The second takes CL rather than HT
        // into the heating block's sp input.
        join(output(sensor, "zone"), input(setpoint, "zone"));
        join(output(setpoint, "CL"), input(heating, "sp"));
        LogicListInstance uni = new LogicListInstance();
        // The clock block comes from the two-argument block helper and goes first; this list order
        // is the order the blocks are added to the UNI page.
        uni.addMicroblocks(Arrays.asList(block("clock1", librarian.getDefinition("m$bclockx1")), setpoint, sensor, heating));
        // run hands the rule the program's own UNI classification.
        run("UNI", new UNIValidator(librarian), new ControlProgram(new LogicBlock(uni), EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNI));

        LogicListInstance zn = new LogicListInstance();
        // i runs from 0 to 699, giving 700 adds named add0 to add699; the OCL block added after
        // the loop makes 701.
        for (int i = 0; i < 700; i++) {
            zn.addMicroblock(block("add" + i, librarian.getDefinition("m$add")));
        }
        // The OCL block comes from RuleLogic's own factory with the given text, not from
        // librarian.
        zn.addMicroblock(RuleLogic.oclBlock("-- text"));
        run("ZN", new ZNValidator(librarian), new ControlProgram(new LogicBlock(zn), EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN));

        // The order matters. buildProgram and saveAndOpen need the loaded librarian, and
        // saveAndOpen creates the programs folder and damaged.equipment that renderHeadless uses.
        MultiChannelLibrarian libraries = loadLibraries();
        buildProgram(libraries);
        saveAndOpen(libraries);
        renderHeadless();
    }

    /**
     * Starts the headless renderer on the library directory, saves the program of three blocks and
     * a wire for ZN equipment, renders it to "three-blocks.png" beside it, compiles it into
     * "ahu.equipment" and tries a damaged file.
     */
    private static void renderHeadless() throws Exception {
        // This renderer comes from HeadlessHost, while copyWithoutLicence builds a separate one
        // over a fresh Foundation.
        com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer renderer =
                com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost.startRenderer();
        // This is the same programs directory beside the microblock library directory that
        // saveAndOpen created; this method does not create it.
        java.io.File folder = new java.io.File(Foundation.MICROBLOCK_LIBRARY_DIRECTORY.getParentFile(), "programs");
        java.io.File file = new java.io.File(folder, "three-blocks-zn.equipment");
        // The file must exist before openControlProgram. buildFromSymbol and copyWithoutLicence
        // also read this same file.
        com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN);
        try {
            // Every step in this try shares the one catch below. A SalEquipmentException from any
            // step skips the steps after it and goes to that catch, and shutdown runs afterwards.
            com.callazo.salamander.common.renderer.ControlProgramDescriptor descriptor = renderer.openControlProgram(file);
            com.callazo.salamander.common.renderer.ControlProgramDescriptor.PreviewInfo preview = descriptor.generatePreviewInfo();
            java.io.File png = new java.io.File(folder, "three-blocks.png");
            // The preview image is written as PNG. Its width, height and offset are printed with
            // the number of microblocks the descriptor holds.
            javax.imageio.ImageIO.write(preview.image, "png", png);
            System.out.println(renderer.getRendererName() + " renderer: " + descriptor.getMicroblocks().size() + " blocks rendered to " + png + " ("
                    + preview.image.getWidth() + "x" + preview.image.getHeight() + " at " + preview.offset.x + "," + preview.offset.y + ")");
            java.io.File equipment = new java.io.File(folder, "ahu.equipment");
            // compile's return value is printed as the errors. An EquipmentBundle opened on the
            // output file then lists its entry paths.
            System.out.println("Compiling into " + equipment + ": errors " + renderer.compile(file, equipment, false, false, false, null,
                    EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN, "example") + ", entries "
                    + new com.callazo.green.common.foundation.bundle.EquipmentBundle(equipment).getEntryPaths());
            buildFromSymbol(renderer, file, folder);
            copyWithoutLicence(file);
            java.io.File damaged = new java.io.File(folder, "damaged.equipment");
            // saveAndOpen wrote damaged.equipment as plain text. Opening it is expected to throw
            // into the catch, so it is the last step of the try.
            renderer.openControlProgram(damaged);
        } catch (com.callazo.salamander.foundation.connection.SalEquipmentException e) {
            System.out.println("Opening damaged.equipment refused: " + e.getMessage());
        }
        renderer.shutdown();
    }

    /**
     * Builds a program as the renderer does from an equipment's symbol: two header lines of text,
     * the symbol below them; compiles it into "headed.equipment" and lists what it holds.
     */
    private static void buildFromSymbol(com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer renderer, java.io.File symbol,
                                        java.io.File folder) throws Exception {
        // Starts an empty descriptor named "headed". The calls then go in order: margins, the two
        // appendText lines, then appendSymbol. The numeric arguments are passed through as shown.
        com.callazo.salamander.common.renderer.ControlProgramDescriptor descriptor = renderer.createNewControlProgram("headed", "example");
        descriptor.setMargins(16, 15);
        descriptor.appendText("Air handler", 20, java.awt.Color.LIGHT_GRAY, 9, java.util.Locale.ENGLISH);
        descriptor.appendText("Revision Date: 12/17/26", 9, java.awt.Color.LIGHT_GRAY, 9, java.util.Locale.ENGLISH);
        // The symbol is read from the saved program file passed in as symbol.
        descriptor.appendSymbol(new java.io.FileInputStream(symbol), 9);
        java.io.File equipment = new java.io.File(folder, "headed.equipment");
        descriptor.compile(equipment, false, null, true, false);
        // The cast to ControlProgramDescriptorInstance reaches the underlying ControlProgram; a
        // descriptor of any other class would throw ClassCastException here.
        ControlProgram opened = ((com.callazo.logicbuilder.foundation.equipmentbuilder.ControlProgramDescriptorInstance) renderer.openControlProgram(equipment))
                .getControlProgram();
        System.out.println("Built from the symbol into " + equipment + ":");
        for (com.callazo.logicbuilder.foundation.figures.Figure figure : opened.getLogicBlock().getLogicList().getFigures()) {
            // Each figure is cast to TextFigure, so the reopened page must hold only text figures;
            // any other kind throws ClassCastException.
            System.out.println("  " + figure.getReferenceName() + " \"" + ((com.callazo.logicbuilder.foundation.figures.TextFigure) figure).getText() + "\" at " + figure.getBounds());
        }
        for (Microblock microblock : opened.getLogicBlock().getLogicList().getMicroblocks()) {
            System.out.println("  " + microblock.getReferenceName() + " at " + microblock.getBounds());
        }
    }

    /**
     * Copies the whole program to the clipboard in the logic builder without a licence, which keeps
     * its LevelC blocks (the PID) from leaving, and lists what the clipboard holds.
     */
    private static void copyWithoutLicence(java.io.File file) throws Exception {
        // Builds a Foundation of its own, initialized from the InternationalizationLord's resource
        // lord, font relations and current language, and binds a new EndUser renderer to it
        // through initializeForTesting.
        com.callazo.green.common.foundation.languages.InternationalizationLord lord = new com.callazo.green.common.foundation.languages.InternationalizationLord();
        Foundation foundation = new Foundation(new com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext());
        foundation.initialize(lord.getResourceLord(), lord.getLanguageFontRelations(), lord.getCurrentApplicationLanguageInfo(), false, null);
        com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer renderer = new com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer(
                com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext.EndUser, foundation.getApplicationContext());
        renderer.initializeForTesting(foundation, lord);
        ControlProgram program = ((com.callazo.logicbuilder.foundation.equipmentbuilder.ControlProgramDescriptorInstance) renderer.openControlProgram(file)).getControlProgram();
        // Copies the top block's whole logic list. The boolean result is printed below, and the
        // copied data is then read back from the clipboard.
        boolean copied = foundation.getServiceDirector().getService(com.callazo.logicbuilder.foundation.services.CopyService.class).copy(program, program.getLogicBlock(),
                program.getLogicBlock().getLogicList(), lord.getCurrentApplicationLanguageInfo(),
                new com.callazo.logicbuilder.foundation.equipmentbuilder.SerializeOutNativeFileInteraction(program, lord.getCurrentApplicationLanguageInfo()), lord);
        // PasteService.dataFlavor selects the clipboard data, which is cast to byte[], so it must
        // be held in that form.
        byte[] clipboard = (byte[]) com.callazo.green.common.foundation.ClipboardAssistant.getClipboard().getData(com.callazo.logicbuilder.foundation.services.PasteService.dataFlavor);
        // The native serializer parses the clipboard bytes as a program named "[copy]" so that its
        // block names can be listed. Errors go into a fresh ErrorList that is not read afterwards.
        ControlProgram pasted = foundation.getServiceDirector().getService(com.callazo.logicbuilder.foundation.services.BufferSerializationService.class)
                .getSerializerForClass(com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer.class).serializeInFromBuffer(clipboard, "[copy]", false,
                        new com.callazo.logicbuilder.foundation.equipmentbuilder.EquipmentBuilderSerializeInBufferInteraction(lord.getCurrentApplicationLanguageInfo(),
                                new com.callazo.logicbuilder.foundation.ErrorList()), lord, com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext.EndUser);
        List<String> names = new ArrayList<String>();
        for (Microblock microblock : pasted.getLogicBlock().getLogicList().getMicroblocks()) {
            names.add(microblock.getReferenceName());
        }
        System.out.println("Copied without a licence: " + copied + ", " + clipboard.length + " bytes on the clipboard holding " + names);

        // pastes the copied blocks 200 below: they are renamed, as the program has their names
        final com.callazo.green.common.foundation.languages.LanguageInfo languageInfo = lord.getCurrentApplicationLanguageInfo();
        // Pastes back into program, the same program the copy came from. The PasteInteraction
        // never reports fatal errors and prints each serialization error with the captured
        // language. The MergeInteraction prints each renamed block.
        com.callazo.logicbuilder.foundation.services.MergeEditor paste = foundation.getServiceDirector().getService(com.callazo.logicbuilder.foundation.services.PasteService.class)
                .paste(new com.callazo.logicbuilder.foundation.services.PasteService.PasteInteraction() {
                    public boolean hasFatalErrors() {
                        return false;
                    }

                    public com.callazo.green.common.foundation.languages.LanguageInfo getLanguageInfo() {
                        return languageInfo;
                    }

                    public void reportSerializationError(com.callazo.logicbuilder.foundation.ErrorHolder errorHolder) {
                        System.out.println("  paste: " + errorHolder.getMessage(languageInfo));
                    }

                    public void notifySerializationStarted(String informationAboutSerialization) {
                    }

                    public void notifySerializationComplete(ControlProgram controlProgram) {
                    }

                    public com.callazo.logicbuilder.foundation.ErrorHolder getErrorHolder(String errorId) {
                        // No ErrorHolder is supplied for any error id.
                        return null;
                    }
                }, new com.callazo.logicbuilder.foundation.services.MergeService.MergeInteraction() {
                    public void mergeStarted() {
                    }

                    public void mergeComplete() {
                    }

                    public void conflictingReferenceNameFound(Microblock microblock, com.callazo.logicbuilder.foundation.interfaces.LogicList microblockLogicList) {
                        System.out.println("  pasted " + microblock.getReferenceName() + " is renamed");
                    }

                    public boolean promptToEnableValueSets(com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord destinationValueSetIdentifierLord,
                                                           List<com.callazo.logicbuilder.foundation.services.MergeService.MergingValueSetIdentifier> newValueSetIdentifiers) {
                        // Accepts every new value set identifier the merge proposes.
                        return true;
                    }
                }, program, program.getLogicBlock(), program.getValueSetLord(), languageInfo, program.getUndoLord(), program, new EditorInteraction() {
                    public void needsRepainting(DirtyRegion dirtyRegion) {
                    }

                    public void editingStopped(DirtyRegion dirtyRegion) {
                    }
                }, lord);
        // Sets the location through the MergeEditor that paste returned; the destination program
        // is printed afterwards.
        paste.setFinalLocation(new java.awt.Point(0, 200), false);
        printPage("After pasting 200 below", program);
    }

    /**
     * Builds a program of three blocks of the library and a wire with the add service, deletes the
     * middle block and undoes the delete, printing the page after each step.
     */
    private static void buildProgram(Librarian libraries) {
        // Builds a bare program with its own ControlProgramLord and English language info, with
        // null as the second argument.
        ControlProgram program = new ControlProgram(new ControlProgramLord(), null, new LanguageInfo(Locale.ENGLISH));
        // The services refer to one another, so all are constructed first and wired after. add
        // gets delete, the ordering service and a new SizeService; delete gets add and the same
        // ordering service. ProgramEditing is built only after both are initialized.
        AddService addService = new AddService();
        DeleteService deleteService = new DeleteService();
        OrderedMicroblockListService orderService = new OrderedMicroblockListService();
        addService.initialize(deleteService, orderService, new SizeService());
        deleteService.initialize(addService, orderService);
        ProgramEditing editing = new ProgramEditing(program, addService);

        // Every block below is created against the program's default value set identifier.
        ValueSetIdentifier values = program.getValueSetLord().getDefaultValueSetIdentifier();
        // Two m$add blocks and one m$pid2ra block. Only gain and output are moved, to x 160 and x
        // 320, so the three form a row with sensor at its default location.
        Microblock sensor = ((MicroblockDefinitionInstance) libraries.getDefinition("m$add")).createMicroblock(values);
        Microblock gain = ((MicroblockDefinitionInstance) libraries.getDefinition("m$add")).createMicroblock(values);
        Microblock output = ((MicroblockDefinitionInstance) libraries.getDefinition("m$pid2ra")).createMicroblock(values);
        ((MicroblockInstance) gain).setLocation(new java.awt.Point(160, 0));
        ((MicroblockInstance) output).setLocation(new java.awt.Point(320, 0));
        editing.add(sensor, gain, output);
        // The wire gets only two points: the location of sensor's first output receptacle and of
        // gain's first input receptacle. get(0) needs each block to have at least one.
        Wire wire = new Wire(Arrays.asList(sensor.getOutputReceptacles().get(0).getLocation(), gain.getInputReceptacles().get(0).getLocation()));
        wire.setReferenceName("wire1");
        // The wire is added through addService with the program's undo lord, resource director and
        // graphic info, after both blocks it touches are already on the page.
        addService.addWire(program.getUndoLord(), program.getLogicBlock().getLogicList(), wire, program, program.getLogicBlock(), program.getResourceDirector(), program.getGraphicInfo());
        printPage("Program built", program);

        // No-op callbacks; the delete and the undo below need an EditorInteraction, but nothing is
        // drawn.
        EditorInteraction repaint = new EditorInteraction() {
            public void needsRepainting(DirtyRegion dirtyRegion) {
            }

            public void editingStopped(DirtyRegion dirtyRegion) {
            }
        };
        // Deletes gain, the block at the wire's input end, then undoes through the same undo lord.
        // Each printPage can be compared with the first one.
        deleteService.delete(program, program.getLogicBlock(), gain, repaint);
        printPage("After deleting " + gain.getReferenceName(), program);
        new UndoService().undo(program.getUndoLord(), program, repaint);
        printPage("After undo", program);
    }

    /**
     * Builds the program again through a native serializer's host, saves it as a native file in
     * the setting logicbuilder.home, opens the file and prints both; then opens a damaged file.
     */
    private static void saveAndOpen(Librarian libraries) throws java.io.IOException {
        // NativeHost pairs a native serializer with its own add service, error list and language
        // info, given the loaded librarian and a fresh LibraryHost; newProgram creates the program
        // used below.
        NativeHost host = new NativeHost(libraries, new LibraryHost());
        ControlProgram program = host.newProgram();
        ValueSetIdentifier values = program.getValueSetLord().getDefaultValueSetIdentifier();
        // Uses the same row layout as buildProgram, but here the wire runs from second's first
        // output to pid's first input, so first is left unwired.
        Microblock first = ((MicroblockDefinition) libraries.getDefinition("m$add")).createMicroblock(values);
        Microblock second = ((MicroblockDefinition) libraries.getDefinition("m$add")).createMicroblock(values);
        Microblock pid = ((MicroblockDefinition) libraries.getDefinition("m$pid2ra")).createMicroblock(values);
        ((MicroblockInstance) second).setLocation(new java.awt.Point(160, 0));
        ((MicroblockInstance) pid).setLocation(new java.awt.Point(320, 0));
        new ProgramEditing(program, host.addService).add(first, second, pid);
        Wire wire = new Wire(Arrays.asList(second.getOutputReceptacles().get(0).getLocation(), pid.getInputReceptacles().get(0).getLocation()));
        wire.setReferenceName("wire1");
        host.addService.addWire(program.getUndoLord(), program.getLogicBlock().getLogicList(), wire, program, program.getLogicBlock(), program.getResourceDirector(), program.getGraphicInfo());
        // Recorded in the program before it is saved.
        program.setCreatedBy("example");
        // a multiblock holding an add of its own, from the resources directory's multiblock-base.xml
        LibraryFiles.writeMultiblockBase();
        // The base file is written just above, before a new multiblock definition is instantiated
        // from the program's own librarian with a null argument.
        com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition multiblockDefinition = program.getLibrarian().instantiateNewMultiblockDefinition(null);
        Microblock multiblock = multiblockDefinition.createMicroblock(values);
        ((MicroblockInstance) multiblock).setLocation(new java.awt.Point(0, 120));
        // inner goes into the multiblock definition's own page by hand, into both its logic list
        // and its edit order, without the add service. The multiblock itself is then added to the
        // top page at y 120.
        Microblock inner = ((MicroblockDefinition) libraries.getDefinition("m$add")).createMicroblock(values);
        inner.setReferenceName("inner1");
        multiblockDefinition.getLogicBlock().getLogicList().addMicroblock(inner);
        multiblockDefinition.getLogicBlock().getEditOrder().add(inner);
        new ProgramEditing(program, host.addService).add(multiblock);

        java.io.File folder = new java.io.File(Foundation.MICROBLOCK_LIBRARY_DIRECTORY.getParentFile(), "programs");
        // Creates the programs folder, which renderHeadless later writes into without creating it.
        folder.mkdirs();
        java.io.File file = new java.io.File(folder, "three-blocks.equipment");
        // Saving returns a boolean and reports problems into host.errors, and both are printed.
        // host.saving and host.opening supply the interaction for each direction.
        boolean saved = host.serializer.serializeOutToSpecificFile(file, program, host.saving(program), null, "example");
        System.out.println("Saved " + file + ": " + saved + " " + host.errors);
        // Printed from the in-memory program so it can be compared with the reopened one below.
        printPage("Before saving", program);
        ControlProgram opened = host.serializer.serializeInSpecificFile(file, false, host.opening(), null, SerializationContext.EndUser);
        printPage("Opened again", opened);
        // get(0) expects the reopened page to hold at least one multiblock; its inner page is
        // printed to show what it holds after reopening.
        com.callazo.logicbuilder.foundation.microblock.Multiblock openedMultiblock =
                opened.getLogicBlock().getLogicList().getMultiblocks().get(0);
        System.out.println("  " + openedMultiblock + " holds " + openedMultiblock.getLogicBlock().getLogicList().getMicroblocks());

        java.io.File damaged = new java.io.File(folder, "damaged.equipment");
        // The file holds only plain UTF-8 text, not a program.
        java.nio.file.Files.write(damaged.toPath(), "not a program".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Cleared so that index 0 below is an error from this open; get(0) throws if the open
        // reports none.
        host.errors.clear();
        ControlProgram refused = host.serializer.serializeInSpecificFile(damaged, false, host.opening(), null, SerializationContext.EndUser);
        System.out.println("Opening " + damaged.getName() + ": " + refused + ", " + host.errors.get(0).getMessage(host.languageInfo));
    }

    /**
     * Walks the top page only: the edit order, then every microblock with the junction count of
     * each output receptacle, then every wire's junction count. Blocks inside a multiblock are not
     * walked.
     */
    private static void printPage(String title, ControlProgram program) {
        System.out.println(title + ": edit order " + program.getLogicBlock().getEditOrder());
        for (Microblock microblock : program.getLogicBlock().getLogicList().getMicroblocks()) {
            StringBuilder junctions = new StringBuilder();
            for (com.callazo.logicbuilder.foundation.microblock.Receptacle receptacle : microblock.getOutputReceptacles()) {
                junctions.append(' ').append(receptacle.getDefinition().getName()).append(':').append(receptacle.getJunctions().size()).append(" junction(s)");
            }
            System.out.println("  " + microblock.getReferenceName() + " id " + microblock.getUniqueID() + junctions);
        }
        for (Wire wire : program.getLogicBlock().getLogicList().getWires()) {
            System.out.println("  " + wire.getReferenceName() + " joined at " + wire.getJunctions().size() + " junction(s)");
        }
    }

    /**
     * Installs a sample library and a damaged one in the library directory (under the setting
     * logicbuilder.home), loads them for the alc and carrier channels and lists the blocks; the
     * damaged file is refused with its message.
     */
    private static MultiChannelLibrarian loadLibraries() throws java.io.IOException {
        // Both files must be in the library directory before loadDefinitions reads it.
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        LibraryFiles.writeDamagedLibrary("broken.mbs");
        System.out.println("Libraries in " + Foundation.MICROBLOCK_LIBRARY_DIRECTORY);
        MultiChannelLibrarian libraries = new MultiChannelLibrarian(GlyphLordPlus.getInstance(), new LibraryHost());
        // Loads definitions for alc and carrier, passed as a new ArrayList copied from the
        // fixed-size Arrays.asList.
        libraries.loadDefinitions(new ResourceLord(), new LanguageInfo(Locale.ENGLISH), new java.util.ArrayList<>(Arrays.asList(VendorIdentifier.alc, VendorIdentifier.carrier)));
        // A "value" path under LibraryFiles.GAIN_PATH. Its default is printed only for definitions
        // where it is non-null, and it is looked up twice for that.
        PathInstance gain = new PathInstance(LibraryFiles.GAIN_PATH, "value");
        for (VendorIdentifier channel : Arrays.asList(VendorIdentifier.alc, VendorIdentifier.carrier)) {
            // getAllMicroblocks is read right after each selectDefinitionsForChannel call. The
            // loop ends with carrier selected, and the librarian is returned as it stands to
            // buildProgram and saveAndOpen.
            libraries.selectDefinitionsForChannel(channel);
            System.out.println(channel + " blocks:");
            for (MicroblockDefinition definition : libraries.getAllMicroblocks()) {
                System.out.println("  " + definition.getDefinitionName() + " (" + definition.getDisplayNameResourceKey() + ", restriction "
                        + definition.getRestrictionLevel() + ", allowed in " + definition.getAllowedEquipmentClassifications()
                        + (definition.getDefaultValue(gain) != null ? ", gain " + definition.getDefaultValue(gain) : "") + ")");
            }
        }
        return libraries;
    }

    /** The application context the libraries are loaded in: all restriction levels, no overrides of its own. */
    private static class LibraryHost implements Foundation.ApplicationContext {
        public boolean supports(RestrictionLevel restrictionLevel) {
            return true;
        }

        public boolean supports(Feature feature) {
            // Defers to the feature's own isSupported answer.
            return feature.isSupported();
        }

        public String getApplicationName() {
            return "Logic builder example";
        }

        public String getMicroblockDefinitionDefaultOverridesName() {
            return null;
        }

        public String getEndUserName() {
            // Falls back to an empty string when the user.name property is unset.
            return System.getProperty("user.name", "");
        }

        public ErrorHolder canOpenThisFile(ControlProgram controlProgram, SerializationContext serializationContext) {
            // Returns no ErrorHolder for any program or serialization context.
            return null;
        }

        public Class getDefaultFileSerializerClass(FormatVersion fileFormatVersion) {
            // No default serializer class for any format version, and both serializer lists below
            // are empty.
            return null;
        }

        public List<Class<? extends FileSerializer>> getInFileSerializers() {
            return Collections.emptyList();
        }

        public List<Class<? extends FileSerializer>> getOutFileSerializers() {
            return Collections.emptyList();
        }

        public boolean showThirdPartyBACnetMicroblockButton() {
            return false;
        }

        public EquipmentClassification getDefaultEquipmentClassification() {
            // NORMAL is given as the default classification.
            return EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
        }
    }

    /**
     * Validates with a cancellation lambda that always answers false and with the program's own
     * classification. Then it prints each mistake's level, class simple name and English message,
     * adding the first source in parentheses only when there is one.
     */
    private static void run(String name, ValidationRule rule, ControlProgram program) {
        ErrorList mistakes = new ErrorList();
        rule.validate(() -> false, program, program.getEquipmentClassification(), mistakes);
        System.out.println(name + " program: " + mistakes.size() + " mistake(s)");
        LanguageInfo english = new LanguageInfo(Locale.ENGLISH);
        for (int i = 0; i < mistakes.size(); i++) {
            ErrorHolder mistake = mistakes.get(i);
            System.out.println("  " + mistake.getErrorLevel() + " " + mistake.getClass().getSimpleName() + ": " + mistake.getMessage(english)
                    + (mistake.getFirstSource() != null ? " (" + mistake.getFirstSource() + ")" : ""));
        }
    }
}
