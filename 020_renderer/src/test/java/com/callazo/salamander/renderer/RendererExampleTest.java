/*
 * Builds 019's example library and project in a fresh temporary directory before each test and
 * opens the project on that library. The tests then drive RendererExample's download and
 * logic-image helpers against it and check the observer's log lines, the bundle's entries and the
 * rendered files. Equipment at index 0 is the air handler and index 1 is the zone. The library
 * database is closed after every test.
 */
package com.callazo.salamander.renderer;

import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer;
import com.callazo.salamander.SalamanderExample;
import com.callazo.salamander.foundation.connection.ConnectionFactory;
import com.callazo.salamander.foundation.datastore.query.GraphicQuery;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.GraphicDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The example host's downloads of a project of 019's example library. */
class RendererExampleTest {

    @TempDir
    Path dir;

    SALCrossDatabase database;
    Project project;
    /**
     * Filled by the example's observer. JUnit's default per-method lifecycle gives each test a new
     * instance, so every test starts with an empty log.
     */
    final List<String> log = new ArrayList<String>();

    @BeforeEach
    void makeProject() throws Exception {
        database = SalamanderExample.createLibrary(dir);
        // The project is written to the project file here and then parsed back by openProject, so
        // every test works on the project as loaded from XML.
        SalamanderExample.makeProject(ConnectionFactory.createDirectDatabaseConnection(database, SalamanderExample.preferences()),
                dir.resolve(SalamanderExample.PROJECT_FILE).toFile());
        project = RendererExample.openProject(database, dir);
    }

    @AfterEach
    void close() {
        database.closeDatabase();
    }

    /**
     * Entry names in the zip's own order, read before the file is closed; the result compares
     * directly with List.of.
     */
    private static List<String> entries(File zip) throws Exception {
        try (ZipFile bundle = new ZipFile(zip)) {
            return Collections.list(bundle.entries()).stream().map(e -> e.getName()).toList();
        }
    }

    @Test
    void airHandlerDownloadsAreRenderedAndBundled() throws Exception {
        File folder = dir.resolve("download").toFile();
        File zip = RendererExample.renderDownloads((Equipment) project.getEquipmentList().get(0), folder, log);

        // The lines follow the order in which the requests completed (view, schematic, spec,
        // driver, attachment), not the order of the download arguments.
        assertEquals(List.of("VIEW done: VAV Air Handler.view", "SCHEMATIC done: VAV Air Handler.vdx", "SPEC done: VAV Air Handler.htm",
                "DRIVER done: drv_ahu_1-00.driver", "ATTACHMENT done: VAV Air Handler-manual.pdf"), log);
        // Only the schematic goes under the schematics folder; the other files sit at the root of
        // the bundle.
        assertEquals(List.of("VAV Air Handler.view", "schematics/VAV Air Handler.vdx", "VAV Air Handler.htm", "drv_ahu_1-00.driver",
                "VAV Air Handler-manual.pdf"), entries(zip));
        // the view holds the supply fan's graphic from the library, with its microblock references
        Element view = ViewTest.source(new File(folder, "VAV Air Handler.view"));
        Element fan = view.element("symbol");
        assertEquals("fan", fan.attributeValue("name"));
        // The symbol's bytes are read from the view zip entry that the symbol element names, so
        // that its microblock reference names can be queried.
        GraphicDefInstance symbol = new GraphicDefInstance(null);
        try (ZipFile viewFile = new ZipFile(new File(folder, "VAV Air Handler.view"))) {
            symbol.setData(viewFile.getInputStream(viewFile.getEntry(fan.attributeValue("entry"))).readAllBytes());
        }
        assertEquals(List.of("fan_status", "fan_start", "sat"), GraphicQuery.getCustomRefNames(symbol));
        assertEquals("supply_fan", ((Element) view.element("equipment").element("selections").elements("ice").get(0)).attributeValue("reference_name"));
    }

    @Test
    void equipmentWithoutGraphicSchematicOrDriverGetsOnlyItsSpec() throws Exception {
        File zip = RendererExample.renderDownloads((Equipment) project.getEquipmentList().get(1), dir.resolve("zone").toFile(), log);

        assertEquals(List.of("VAV Zone.htm"), entries(zip));
        // The zone has no graphic, schematic or driver. Dropping the view and spec lines leaves
        // only the failures: the schematic reports a service error and then a failed request, and
        // the driver fails with no error line.
        assertEquals(List.of("SCHEMATIC error: Unable to create schematic file.", "SCHEMATIC failed", "DRIVER failed"),
                log.stream().filter(line -> !line.endsWith(".view") && !line.startsWith("SPEC")).toList());
    }

    @Test
    void airHandlerLogicImageIsRenderedByTheLogicEngine() throws Exception {
        Equipment airHandler = (Equipment) project.getEquipmentList().get(0);
        // addLogic stores the control program for the equipment's type and version and returns the
        // running engine, which the render then uses.
        File image = RendererExample.renderLogicImage(airHandler, dir.resolve("logic").toFile(), RendererExample.addLogic(database, airHandler, dir), log);

        assertEquals(List.of("LOGIC done: " + image.getName()), log);
        java.awt.image.BufferedImage preview = javax.imageio.ImageIO.read(image);
        // assertEquals on a boolean is used so that a failure message can show the actual size,
        // for example "300x200".
        assertEquals(true, preview.getWidth() >= 320, preview.getWidth() + "x" + preview.getHeight());
    }

    @Test
    void aMetricParseFileOverrideIsConvertedOnce() throws Exception {
        Equipment airHandler = (Equipment) project.getEquipmentList().get(0);
        // With metric on and a Fahrenheit-to-Celsius override of 50, one conversion gives (50 -
        // 32) * 5 / 9 = 10.00. A second conversion would give (10 - 32) * 5 / 9, about -12.22, so
        // the final assert catches a double conversion.
        airHandler.setMetric(true);
        com.callazo.salamander.foundation.project.Override override = new com.callazo.salamander.foundation.project.Override(
                "parse_file", "fan:setpoint", "50", com.callazo.salamander.foundation.units.UnitConversion.fahrenheitToCelsius);
        airHandler.addOverride(override);
        HeadlessLogicRenderer engine = RendererExample.addLogic(database, airHandler, dir);

        RendererExample.renderLogicImage(airHandler, dir.resolve("logic").toFile(), engine, log);
        // Marking the selections as changed makes the second render take the logic path again,
        // which is where a repeated conversion could happen.
        airHandler.setSelectionsModifiedForLogic(true);
        RendererExample.renderLogicImage(airHandler, dir.resolve("logic").toFile(), engine, log);

        assertEquals("10.00", override.getValue(), log.toString());
    }

    @Test
    void airHandlerLogicKeptAsASymbolIsBuiltBelowItsHeader() throws Exception {
        Equipment airHandler = (Equipment) project.getEquipmentList().get(0);
        File image = RendererExample.renderLogicImage(airHandler, dir.resolve("logic").toFile(),
                RendererExample.addLogic(database, airHandler, dir, "ahu.logicsymbol"), log);

        assertEquals(List.of("LOGIC done: " + image.getName()), log);
        java.awt.image.BufferedImage preview = javax.imageio.ImageIO.read(image);
        // The height bound checks that the header sits above the program built from the symbol,
        // not just the symbol on its own.
        assertEquals(true, preview.getWidth() >= 320 && preview.getHeight() > 60, preview.getWidth() + "x" + preview.getHeight());
    }
}
