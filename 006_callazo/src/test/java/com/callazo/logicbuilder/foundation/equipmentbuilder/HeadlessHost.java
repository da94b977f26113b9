package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeHost;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.ProgramEditing;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

/**
 * Plays the equipment builder (not in the tree) for the headless renderer: the application it
 * runs in, the sample library in the library directory, and a program of three blocks and a wire
 * saved as a native file by the logic builder.
 */
public final class HeadlessHost {
    private HeadlessHost() {
    }

    /** The equipment builder's application context: every restriction level; licence features as licensed. */
    public static Foundation.ApplicationContext context() {
        return (Foundation.ApplicationContext) Proxy.newProxyInstance(HeadlessHost.class.getClassLoader(), new Class<?>[]{Foundation.ApplicationContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "supports": return args[0] instanceof Feature ? ((Feature) args[0]).isSupported() : true;
                        case "getApplicationName": return "Equipment builder";
                        case "getEndUserName": return "equipmentbuilder";
                        case "getDefaultEquipmentClassification": return EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
                        case "getInFileSerializers": case "getOutFileSerializers": return Collections.emptyList();
                        default: return null;
                    }
                });
    }

    /** Installs the sample library and starts a headless renderer on it. */
    public static HeadlessLogicRenderer startRenderer() throws IOException {
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        HeadlessLogicRenderer renderer = new HeadlessLogicRenderer(SerializationContext.EndUser, context());
        renderer.initialize();
        return renderer;
    }

    /**
     * Saves add001 and add002 side by side and pid2ra003 to their right, add002's output wired to
     * the PID's setpoint, as a native file of a program for the classification.
     */
    public static void saveThreeBlocksAndAWire(File file, EquipmentClassification equipmentClassification) {
        LibrarianInstance library = new LibrarianInstance(GlyphLordPlus.getInstance(), context());
        library.loadDefinitions(new ResourceLord(), null);
        NativeHost host = new NativeHost(library, context());
        ControlProgram program = host.newProgram();
        Microblock first = block(program, "m$add", 16, 16);
        Microblock second = block(program, "m$add", 160, 16);
        Microblock pid = block(program, "m$pid2ra", 320, 16);
        new ProgramEditing(program, host.addService).add(first, second, pid);
        Point from = second.getOutputReceptacles().get(0).getLocation();
        Point to = pid.getInputReceptacles().get(0).getLocation();
        Wire wire = new Wire(Arrays.asList(from, new Point(to.x - 32, from.y), new Point(to.x - 32, to.y), to));
        wire.setReferenceName("wire1");
        host.addService.addWire(program.getUndoLord(), program.getLogicBlock().getLogicList(), wire, program, program.getLogicBlock(),
                program.getResourceDirector(), program.getGraphicInfo());
        program.setCreatedBy("logic builder");
        program.setEquipmentClassification(equipmentClassification);
        if (!host.serializer.serializeOutToSpecificFile(file, program, host.saving(program), null, "logic builder"))
            throw new IllegalStateException("not saved: " + host.errors);
    }

    private static Microblock block(ControlProgram program, String definitionName, int x, int y) {
        MicroblockDefinition definition = (MicroblockDefinition) program.getLibrarian().getDefinition(definitionName);
        Microblock microblock = definition.createMicroblock(program.getValueSetLord().getDefaultValueSetIdentifier());
        ((MicroblockInstance) microblock).setLocation(new Point(x, y));
        return microblock;
    }
}
