package com.callazo.salamander.renderer;

import com.callazo.salamander.Salamander019Example;
import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.foundation.connection.ConnectionFactory;
import com.callazo.salamander.foundation.connection.DBConnection;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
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
 * view engine is the stand-in in stubs/view-renderer; no logic engine is offered, so the host
 * asks for no control program.
 * Argument: the directory (default: a new temporary one).
 */
public final class Renderer020Example {

    private Renderer020Example() {
    }

    public static void main(String[] args) throws Exception {
        Path dir = args.length > 0 ? Files.createDirectories(Path.of(args[0])) : Files.createTempDirectory("renderer");
        if (!dir.resolve(Salamander019Example.PROJECT_FILE).toFile().exists())
            Salamander019Example.main(new String[]{dir.toString()});
        SALCrossDatabase database = Salamander019Example.openLibrary(dir);
        try {
            Project project = openProject(database, dir);
            List<String> log = new ArrayList<String>();
            File zip = renderDownloads((Equipment) project.getEquipmentList().get(0), dir.resolve("download").toFile(), log);
            log.forEach(System.out::println);
            try (ZipFile bundle = new ZipFile(zip)) {
                System.out.println("bundle " + zip + ": " + Collections.list(bundle.entries()).stream().map(e -> e.getName()).toList());
            }
        } finally {
            database.closeDatabase();
        }
    }

    /** The project file in the directory, opened on the library. */
    public static Project openProject(SALCrossDatabase database, Path dir) throws Exception {
        DBConnection library = ConnectionFactory.createDirectDatabaseConnection(database, Salamander019Example.preferences());
        try (InputStream in = new FileInputStream(dir.resolve(Salamander019Example.PROJECT_FILE).toFile())) {
            return library.createProjectFromXML("Main Plant", in);
        }
    }

    /** What the host offers the renderer: every service but the control program, and the view engine. */
    public static RendererPreferences preferences() {
        StandInViewRenderer viewEngine = new StandInViewRenderer();
        return new RendererPreferences() {
            public boolean shouldStartService(Service.Type serviceType) {
                return serviceType != Service.Type.LOGIC;
            }

            public LogicRendererAPI getLogicRenderer() {
                return null;
            }

            public ViewRendererAPI getViewRenderer() {
                return viewEngine;
            }
        };
    }

    /**
     * Renders the equipment's program spec, view, schematic, driver and manual into the folder and
     * bundles them; the log gets a line per request ("SPEC done: AHU.htm") and per error.
     */
    public static File renderDownloads(Equipment equipment, File folder, List<String> log) throws Exception {
        RendererObserver observer = new RendererObserver() {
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
        RendererHelper helper = new RendererHelper(equipment.getConnection(), new Renderer(preferences(), observer));
        DownloadResult result = helper.getEquipmentFileForDownload(equipment, folder, false, true, false, false, false, true, null,
                true, true, SchematicType.visio, false, GraphicIdentifier.base, "", List.of("manual.pdf"));
        return new File(result.getEquipmentURL());
    }
}
