package com.callazo.salamander.renderer;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer;
import com.callazo.salamander.SalamanderExample;
import com.callazo.salamander.common.renderer.ApplicationHolder;
import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.foundation.connection.ConnectionFactory;
import com.callazo.salamander.foundation.connection.DBConnection;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.stubs.viewrenderer.StandInViewRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Example of the host's part (the equipment builder, which is not in the tree) for the renderer:
 * opens the library database and the project that 019's example made in the directory (it runs
 * that example first when the project is not there), and renders the air handler's program spec,
 * view, schematic, driver and manual in one pass into a zip, printing each request's result. The
 * view engine is the stand-in in stubs/view-renderer. The logic engine is 006's headless renderer:
 * the host gives the air handler a control program of three blocks and a wire in the library and
 * renders its logic image; the zone gets the same logic as a symbol, from which the renderer builds
 * its program below a header of text. The downloads ask for no control program.
 * Argument: the directory (default: a new temporary one); the logic engine keeps its microblock
 * libraries under the setting logicbuilder.home (default: the directory).
 */
public final class RendererExample {

    private RendererExample() {
    }

    public static void main(String[] args) throws Exception {
        Path dir = args.length > 0 ? Files.createDirectories(Path.of(args[0])) : Files.createTempDirectory("renderer");
        if (System.getProperty("logicbuilder.home") == null)
            System.setProperty("logicbuilder.home", dir.toString());
        if (!dir.resolve(SalamanderExample.PROJECT_FILE).toFile().exists())
            SalamanderExample.main(new String[]{dir.toString()});
        SALCrossDatabase database = SalamanderExample.openLibrary(dir);
        try {
            Project project = openProject(database, dir);
            List<String> log = new ArrayList<String>();
            File zip = renderDownloads((Equipment) project.getEquipmentList().get(0), dir.resolve("download").toFile(), log);
            log.forEach(System.out::println);
            try (ZipFile bundle = new ZipFile(zip)) {
                System.out.println("bundle " + zip + ": " + Collections.list(bundle.entries()).stream().map(e -> e.getName()).toList());
            }
            Equipment airHandler = (Equipment) project.getEquipmentList().get(0);
            File image = renderLogicImage(airHandler, dir.resolve("logic").toFile(), addLogic(database, airHandler, dir), log);
            System.out.println("logic image: " + image + (image != null ? " " + javax.imageio.ImageIO.read(image).getWidth() + "x"
                    + javax.imageio.ImageIO.read(image).getHeight() : "") + " " + log.subList(log.size() - 1, log.size()));
            // the zone's logic kept as a symbol: the program is built from it below a header
            Equipment zone = (Equipment) project.getEquipmentList().get(1);
            image = renderLogicImage(zone, dir.resolve("zone-logic").toFile(), addLogic(database, zone, dir, "zone.logicsymbol"), log);
            System.out.println("logic image built from a symbol: " + image + (image != null ? " " + javax.imageio.ImageIO.read(image).getWidth() + "x"
                    + javax.imageio.ImageIO.read(image).getHeight() : "") + " " + log.subList(log.size() - 1, log.size()));
        } finally {
            database.closeDatabase();
        }
    }

    /** The project file in the directory, opened on the library. */
    public static Project openProject(SALCrossDatabase database, Path dir) throws Exception {
        DBConnection library = ConnectionFactory.createDirectDatabaseConnection(database, SalamanderExample.preferences());
        try (InputStream in = new FileInputStream(dir.resolve(SalamanderExample.PROJECT_FILE).toFile())) {
            return library.createProjectFromXML("Main Plant", in);
        }
    }

    /** What the host offers the renderer: every service but the control program, and the view engine. */
    public static RendererPreferences preferences() {
        return preferences(null);
    }

    /**
     * What the host offers the renderer: the view engine, and the logic engine when one is given,
     * both handed on through the host's application holder.
     */
    public static RendererPreferences preferences(LogicRendererAPI logicEngine) {
        ApplicationHolder engines = new ApplicationHolder();
        engines.initialize(logicEngine, new StandInViewRenderer());
        return new RendererPreferences() {
            public boolean shouldStartService(Service.Type serviceType) {
                return serviceType != Service.Type.LOGIC || engines.getLogicRenderer() != null;
            }

            public LogicRendererAPI getLogicRenderer() {
                return engines.getLogicRenderer();
            }

            public ViewRendererAPI getViewRenderer() {
                return engines.getViewRenderer();
            }
        };
    }

    /**
     * Starts the logic engine on the logic builder's sample library and puts the air handler's
     * control program (three blocks and a wire, saved by the logic builder as "ahu.equipment") in
     * the library as the logic of the equipment's type and version; the library's exports use the
     * engine too.
     */
    public static HeadlessLogicRenderer addLogic(SALCrossDatabase database, Equipment equipment, Path dir) throws Exception {
        return addLogic(database, equipment, dir, "ahu.equipment");
    }

    /**
     * As above, under the file name given: logic kept as a symbol ("ahu.logicsymbol") is not a
     * whole program, so the renderer builds the program from it below a header.
     */
    public static HeadlessLogicRenderer addLogic(SALCrossDatabase database, Equipment equipment, Path dir, String fileName) throws Exception {
        HeadlessLogicRenderer logicEngine = HeadlessHost.startRenderer();
        File program = dir.resolve(fileName).toFile();
        HeadlessHost.saveThreeBlocksAndAWire(program, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN);
        EquipmentVersionHandler version = new EquipmentVersionHandler(equipment.getVersion());
        LogicMapper.createLogicDef(database, Files.readAllBytes(program.toPath()), "", program.getName(), null,
                EquipmentMapper.findByReferenceNameAndVersion(database, equipment.getType(), version.getMajorVersion(), version.getMinorVersion()),
                LogicDef.Type.logicsymbol, null,
                LogicIdentifier.base);
        database.setLogicRenderer(logicEngine);
        return logicEngine;
    }

    /**
     * Renders the equipment's logic image with the logic engine into the folder; the log gets the
     * request's line ("LOGIC done: preview....png").
     * @return the image, or null when the request failed
     */
    public static File renderLogicImage(Equipment equipment, File folder, LogicRendererAPI logicEngine, List<String> log) throws Exception {
        RendererHelper helper = new RendererHelper(equipment.getConnection(), new Renderer(preferences(logicEngine), observer(log)));
        String image = helper.getLogicImage(equipment, folder, false);
        return image == null ? null : new File(image);
    }

    /**
     * Renders the equipment's program spec, view, schematic, driver and manual into the folder and
     * bundles them; the log gets a line per request ("SPEC done: AHU.htm") and per error.
     */
    public static File renderDownloads(Equipment equipment, File folder, List<String> log) throws Exception {
        RendererHelper helper = new RendererHelper(equipment.getConnection(), new Renderer(preferences(), observer(log)));
        DownloadResult result = helper.getEquipmentFileForDownload(equipment, folder, false, true, false, false, false, true, null,
                true, true, SchematicType.visio, false, GraphicIdentifier.base, "", List.of("manual.pdf"));
        return new File(result.getEquipmentURL());
    }

    /** Logs a line per request ("SPEC done: AHU.htm") and per error. */
    private static RendererObserver observer(List<String> log) {
        return new RendererObserver() {
            public void startingService(Service.Type serviceType) {
            }

            public void reportProgress(BaseRequest request, int requestComplete, int overallComplete) {
            }

            public void requestComplete(BaseRequest request) {
                RendererResult result = request.getResult();
                log.add(request.getType() + (result != null && result.wasSuccessful()
                        ? " done: " + result.getActualDestinationFile().getName() : " failed"));
            }

            public void serviceError(Service.Type serviceType, RendererResult result) {
                log.add(serviceType + " error: " + result.getMessage());
            }
        };
    }
}
