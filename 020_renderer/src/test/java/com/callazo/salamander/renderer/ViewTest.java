/*
 * Runs the view, BACview and touch-view jobs through RendererHelper against a Renderer that starts
 * every service and uses StandInViewRenderer as its view engine. Each test starts from a fresh
 * TestProjects in a JUnit temp folder. The library is set to prefer "graphic" views and holds two
 * symbol bundles, so the renderer has a background and a supply-fan symbol to place. The tests
 * call a helper method, then open the files it leaves in the temp folder and parse the source.cjv
 * entry of each bundle. The observer's errors are passed as assertion messages, so a failing
 * service shows up in the test report.
 */
package com.callazo.salamander.renderer;

import com.callazo.green.common.foundation.bundle.ViewBundle;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.SalamanderZipStreamInputterInteraction;
import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.stubs.viewrenderer.StandInViewRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The view, BACview and touch-view jobs, run on the view-engine stand-in.
 */
class ViewTest {

    @TempDir
    File temp;

    TestProjects test;
    TestProjects.RecordingObserver observer;
    RendererHelper helper;

    /**
     * Builds a minimal symbol bundle: a zip with one source.cjv entry whose view element carries
     * the name and a target resolution. The name is inserted without escaping, so it must already
     * be valid XML attribute text.
     */
    static byte[] symbol(String name, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("source.cjv"));
            zip.write(("<view name=\"" + name + "\"><target-resolution width=\"" + width + "\" height=\"" + height + "\"/></view>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /**
     * Opens a rendered bundle from disk and returns the parsed content of its source.cjv entry.
     */
    static Element source(File viewFile) throws Exception {
        try (FileInputStream in = new FileInputStream(viewFile)) {
            ViewBundle bundle = new ViewBundle(in, new SalamanderZipStreamInputterInteraction());
            return Dom4JUtility.loadXMLDocument(bundle.getEntry("source.cjv").inputStream);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        test = new TestProjects(temp);
        // This is added after the fixture has built the connection; it still takes effect because
        // the info proxy reads connectionInfo on each call.
        test.library.connectionInfo.put("getPreferredViewType", "graphic");
        // The background is 746 by 300 and the fan symbol 200 by 80; the assertions below check
        // these widths and the 300 offset.
        test.library.viewSymbols.put("background", symbol("background", 746, 300));
        test.library.viewSymbols.put("supply_fan", symbol("fan", 200, 80));
        observer = new TestProjects.RecordingObserver();
        StandInViewRenderer engine = new StandInViewRenderer();
        RendererPreferences preferences = new RendererPreferences() {
            public boolean shouldStartService(Service.Type serviceType) {
                return true;
            }

            public LogicRendererAPI getLogicRenderer() {
                return null;
            }

            public ViewRendererAPI getViewRenderer() {
                return engine;
            }
        };
        // Every test goes through this helper, which pairs the library connection with the
        // renderer and its recording observer.
        helper = new RendererHelper(test.project.getConnection(), new Renderer(preferences, observer));
    }

    @Test
    void viewPreviewIsTakenFromTheSavedView() throws Exception {
        // Besides returning the preview path, this leaves AHU-1.view in temp, named after the
        // equipment's display name; the assertions below read it.
        String path = helper.getViewImage(test.equipment, temp, false, GraphicIdentifier.base);

        assertNotNull(path, observer.errors.toString());
        assertTrue(new File(path).getName().matches("preview\\d+\\.png"));
        BufferedImage preview = ImageIO.read(new File(path));
        // The preview is as wide as the 746-wide background symbol.
        assertEquals(746, preview.getWidth());
        assertEquals(626, preview.getHeight());
        Element source = source(new File(temp, "AHU-1.view"));
        assertEquals("graphic", source.attributeValue("type"));
        assertEquals("EquipmentBuilder", source.attributeValue("creator"));
        List<String> symbols = ((List<Element>) source.elements("symbol")).stream().map(e -> e.attributeValue("name")).toList();
        assertEquals(List.of("background", "fan"), symbols);
        // The fan, the second symbol, sits at y 300, which is the background's height, so it is
        // placed directly below the background.
        assertEquals("300", ((Element) source.elements("symbol").get(1)).attributeValue("y"));
        assertNotNull(source.element("equipment"));
        // No licence is installed, so the view is stamped with no permissions at all.
        assertEquals("[]", source.element("permissions").attributeValue("granted"));
    }

    @Test
    void viewBacviewAndTouchViewAreBundled() throws Exception {
        // Asking for the base BACview and touch types makes the download bundle those files next
        // to the view.
        test.equipment.addBacviewFileTypes(List.of(BacviewFileIdentifier.base));
        test.equipment.addEquipmentTouchTypes(List.of(EquipmentTouchIdentifier.base));
        test.library.bacviewFile = symbol("keypad", 240, 64);
        test.library.equipmentTouchFile = symbol("touch", 480, 272);

        // A successful run puts the bundle at getEquipmentURL and also leaves each file in temp,
        // where the later assertions read them.
        DownloadResult result = helper.getEquipmentFileForDownload(test.equipment, temp, false, true, true, true, false, false,
                null, false, false, SchematicType.visio, false, GraphicIdentifier.base, "secret", Collections.<String>emptyList());

        try (ZipFile zip = new ZipFile(result.getEquipmentURL())) {
            // The order of the zip entries is checked as well as the names: view first, then
            // BACview, then touch view.
            assertEquals(List.of("AHU-1.view", "AHU-1.bacview", "AHU-1.touchview"),
                    Collections.list(zip.entries()).stream().map(e -> e.getName()).toList(), observer.errors.toString());
        }
        Element bacview = source(new File(temp, "AHU-1.bacview"));
        assertEquals("bacview2", bacview.attributeValue("type"));
        // The width 240 comes from the keypad bundle the library returns as its BACview file.
        assertEquals("240", bacview.element("target-resolution").attributeValue("width"));
        assertNotNull(bacview.element("equipment"));
        assertEquals("equipmentTouch", source(new File(temp, "AHU-1.touchview")).attributeValue("type"));
    }

    @Test
    void symbolPreviewIsTakenOutOfTheSymbolFile() throws Exception {
        // A 20 by 10 image is stored as the bundle's only entry, preview.png, with no source.cjv.
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ByteArrayOutputStream symbol = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(symbol)) {
            zip.putNextEntry(new ZipEntry("preview.png"));
            zip.write(png.toByteArray());
            zip.closeEntry();
        }

        // The bundle is given as a stream; the call writes it under the previews folder by its
        // name and returns the preview data read from it.
        com.callazo.salamander.renderer.utilities.PreviewData data = com.callazo.salamander.renderer.utilities.PreviewRetriever
                .getGraphicPreview("fan.view", new java.io.ByteArrayInputStream(symbol.toByteArray()), new File(temp, "previews"), helper);

        assertTrue(new File(temp, "previews/fan.view").exists());
        BufferedImage preview = ImageIO.read(data.getViewImage());
        // The size matches the 20 by 10 image stored in the bundle.
        assertEquals(20, preview.getWidth());
        assertEquals(10, preview.getHeight());
    }

    @Test
    void bacviewIsBuiltFromTheLibraryScreens() throws Exception {
        // The info proxy now answers true for this query instead of the default false.
        test.library.connectionInfo.put("supportsBacviewHtml", true);
        test.library.bacviewScreens.addAll(List.of("home", "status", "admin"));
        // Only the status screen of the selected supply fan gets text; the other screens and ICEs
        // read empty strings.
        test.library.bacviewTexts.put("supply_fan/status", "<div>Fan <input object_name=\"fan_status\" value=\"\"/></div>");
        test.library.bacviewAlarms.put("supply_fan", List.of(new com.callazo.salamander.foundation.project.BacviewAlarm("fan_fail", "Fan failure", false)));

        // The flags differ from the bundling test, and the result here is a single BACview file at
        // getEquipmentURL rather than a bundle.
        DownloadResult result = helper.getEquipmentFileForDownload(test.equipment, temp, false, false, true, false, false, false,
                null, false, false, SchematicType.visio, false, GraphicIdentifier.base, "secret", Collections.<String>emptyList());

        assertTrue(new File(result.getEquipmentURL()).exists(), observer.errors.toString());
        Element bacview = source(new File(temp, "AHU-1.bacview"));
        assertEquals("bacview2", bacview.attributeValue("type"));
        String content = bacview.element("bacview").asXML();
        // "secret" is the string passed in the download call above; the test expects it to reach
        // the BACview content together with the point name from the screen text.
        assertTrue(content.contains("fan_status") && content.contains("secret"), content);
        assertEquals("fan_fail", bacview.element("alarm").attributeValue("id"));
    }
}
