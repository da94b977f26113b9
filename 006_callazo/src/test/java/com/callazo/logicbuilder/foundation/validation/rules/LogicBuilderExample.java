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
 * OCL block; each is validated by its rule and the mistakes are printed (as resource keys, since
 * the tree has no language bundle for them). Then it loads microblock libraries and lists their
 * blocks per channel, builds a program of three blocks and a wire with the editing services, saves
 * it as a native file and opens it again.
 */
public final class LogicBuilderExample {

    private LogicBuilderExample() {
    }

    public static void main(String[] args) throws java.io.IOException {
        RuleLogic library = new RuleLogic();
        library.define("m$bclockx1");
        library.define("m$setpt", MicroblockCategory.Setpoint, null);
        library.define("m$rs");
        library.define("m$pid2ra");
        library.define("m$pid2da");
        library.define("m$add");
        library.define("m$ocl");
        Librarian librarian = library.librarian();

        Microblock setpoint = block("sp1", librarian.getDefinition("m$setpt"), Arrays.asList("zone"), Arrays.asList("HT", "CL"), null);
        Microblock sensor = block("rs1", librarian.getDefinition("m$rs"), Collections.emptyList(), Arrays.asList("zone"), null);
        Microblock heating = block("pid1", librarian.getDefinition("m$pid2ra"), Arrays.asList("sp"), Collections.emptyList(), null);
        join(output(sensor, "zone"), input(setpoint, "zone"));
        join(output(setpoint, "CL"), input(heating, "sp"));
        LogicListInstance uni = new LogicListInstance();
        uni.addMicroblocks(Arrays.asList(block("clock1", librarian.getDefinition("m$bclockx1")), setpoint, sensor, heating));
        run("UNI", new UNIValidator(librarian), new ControlProgram(new LogicBlock(uni), EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNI));

        LogicListInstance zn = new LogicListInstance();
        for (int i = 0; i < 700; i++) {
            zn.addMicroblock(block("add" + i, librarian.getDefinition("m$add")));
        }
        zn.addMicroblock(new RuleLogic.OclBlock((com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition) librarian.getDefinition("m$ocl"), "-- text"));
        run("ZN", new ZNValidator(librarian), new ControlProgram(new LogicBlock(zn), EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN));

        MultiChannelLibrarian libraries = loadLibraries();
        buildProgram(libraries);
        saveAndOpen(libraries);
    }

    /**
     * Builds a program of three blocks of the library and a wire with the add service, deletes the
     * middle block and undoes the delete, printing the page after each step.
     */
    private static void buildProgram(Librarian libraries) {
        ControlProgram program = new ControlProgram(new ControlProgramLord(), null, new LanguageInfo(Locale.ENGLISH));
        AddService addService = new AddService();
        DeleteService deleteService = new DeleteService();
        OrderedMicroblockListService orderService = new OrderedMicroblockListService();
        addService.initialize(deleteService, orderService, new SizeService());
        deleteService.initialize(addService, orderService);
        ProgramEditing editing = new ProgramEditing(program, addService);

        ValueSetIdentifier values = program.getValueSetLord().getDefaultValueSetIdentifier();
        Microblock sensor = ((MicroblockDefinitionInstance) libraries.getDefinition("m$add")).createMicroblock(values);
        Microblock gain = ((MicroblockDefinitionInstance) libraries.getDefinition("m$add")).createMicroblock(values);
        Microblock output = ((MicroblockDefinitionInstance) libraries.getDefinition("m$pid2ra")).createMicroblock(values);
        ((MicroblockInstance) gain).setLocation(new java.awt.Point(160, 0));
        ((MicroblockInstance) output).setLocation(new java.awt.Point(320, 0));
        editing.add(sensor, gain, output);
        Wire wire = new Wire(Arrays.asList(sensor.getOutputReceptacles().get(0).getLocation(), gain.getInputReceptacles().get(0).getLocation()));
        wire.setReferenceName("wire1");
        addService.addWire(program.getUndoLord(), program.getLogicBlock().getLogicList(), wire, program, program.getLogicBlock(), program.getResourceDirector(), program.getGraphicInfo());
        printPage("Program built", program);

        EditorInteraction repaint = new EditorInteraction() {
            public void needsRepainting(DirtyRegion dirtyRegion) {
            }

            public void editingStopped(DirtyRegion dirtyRegion) {
            }
        };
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
        NativeHost host = new NativeHost(libraries, new LibraryHost());
        ControlProgram program = host.newProgram();
        ValueSetIdentifier values = program.getValueSetLord().getDefaultValueSetIdentifier();
        Microblock first = ((MicroblockDefinition) libraries.getDefinition("m$add")).createMicroblock(values);
        Microblock second = ((MicroblockDefinition) libraries.getDefinition("m$add")).createMicroblock(values);
        Microblock pid = ((MicroblockDefinition) libraries.getDefinition("m$pid2ra")).createMicroblock(values);
        ((MicroblockInstance) second).setLocation(new java.awt.Point(160, 0));
        ((MicroblockInstance) pid).setLocation(new java.awt.Point(320, 0));
        new ProgramEditing(program, host.addService).add(first, second, pid);
        Wire wire = new Wire(Arrays.asList(second.getOutputReceptacles().get(0).getLocation(), pid.getInputReceptacles().get(0).getLocation()));
        wire.setReferenceName("wire1");
        host.addService.addWire(program.getUndoLord(), program.getLogicBlock().getLogicList(), wire, program, program.getLogicBlock(), program.getResourceDirector(), program.getGraphicInfo());
        program.setCreatedBy("example");

        java.io.File folder = new java.io.File(Foundation.MICROBLOCK_LIBRARY_DIRECTORY.getParentFile(), "programs");
        folder.mkdirs();
        java.io.File file = new java.io.File(folder, "three-blocks.equipment");
        boolean saved = host.serializer.serializeOutToSpecificFile(file, program, host.saving(program), null, "example");
        System.out.println("Saved " + file + ": " + saved + " " + host.errors);
        printPage("Before saving", program);
        ControlProgram opened = host.serializer.serializeInSpecificFile(file, false, host.opening(), null, SerializationContext.EndUser);
        printPage("Opened again", opened);

        java.io.File damaged = new java.io.File(folder, "damaged.equipment");
        java.nio.file.Files.write(damaged.toPath(), "not a program".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        host.errors.clear();
        ControlProgram refused = host.serializer.serializeInSpecificFile(damaged, false, host.opening(), null, SerializationContext.EndUser);
        System.out.println("Opening " + damaged.getName() + ": " + refused + ", " + host.errors.get(0).getMessage(host.languageInfo));
    }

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
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        LibraryFiles.writeDamagedLibrary("broken.mbs");
        System.out.println("Libraries in " + Foundation.MICROBLOCK_LIBRARY_DIRECTORY);
        MultiChannelLibrarian libraries = new MultiChannelLibrarian(GlyphLordPlus.getInstance(), new LibraryHost());
        libraries.loadDefinitions(new ResourceLord(), new LanguageInfo(Locale.ENGLISH), new java.util.ArrayList<>(Arrays.asList(VendorIdentifier.alc, VendorIdentifier.carrier)));
        PathInstance gain = new PathInstance(LibraryFiles.GAIN_PATH, "value");
        for (VendorIdentifier channel : Arrays.asList(VendorIdentifier.alc, VendorIdentifier.carrier)) {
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
            return feature.isSupported();
        }

        public String getApplicationName() {
            return "Logic builder example";
        }

        public String getMicroblockDefinitionDefaultOverridesName() {
            return null;
        }

        public String getEndUserName() {
            return System.getProperty("user.name", "");
        }

        public ErrorHolder canOpenThisFile(ControlProgram controlProgram, SerializationContext serializationContext) {
            return null;
        }

        public Class getDefaultFileSerializerClass(FormatVersion fileFormatVersion) {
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
            return EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
        }
    }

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
