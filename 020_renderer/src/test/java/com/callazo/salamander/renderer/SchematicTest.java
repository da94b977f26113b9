/*
 * Exercises schematic rendering through RendererHelper and Renderer for the test air handler in
 * Visio XML, DXF and SVG form. Each test stores a drawing of one schematic type in the test
 * library, renders it, and checks which layers' content survives and that the user point's name
 * fills its slot. setUp adds one analog-input user point and builds a helper whose preferences
 * start only the schematic service, with a recording observer. Further tests cover a missing
 * drawing, user-defined equipment, and a service the preferences do not start.
 */
package com.callazo.salamander.renderer;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.CustomEquipment;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PointType;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.renderer.requests.schematic.SchematicServiceRequest;
import com.callazo.salamander.renderer.services.Service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Schematics of the test air handler (supply fan selected, return fan not, one user point) made
 * from drawings whose layers are named "frame", "supply_fan", "return_fan", "user_defined1" and
 * "user_defined2".
 */
class SchematicTest {

    @TempDir
    File temp;

    /**
     * Rebuilt in setUp, so library entries stored by one test never reach another.
     */
    TestProjects test;
    TestProjects.RecordingObserver observer;
    RendererHelper helper;

    @BeforeEach
    void setUp() throws Exception {
        test = new TestProjects(temp);
        PointList userPoints = new PointList();
        // The single user point takes the user_defined1 layer, which leaves user_defined2 with
        // nothing to show.
        userPoints.addPoint("Mixed Air Temp", PointType.AI, false, false, true);
        test.equipment.setUserPoints(userPoints);
        observer = new TestProjects.RecordingObserver();
        helper = new RendererHelper(test.project.getConnection(), new Renderer(TestProjects.preferences(Service.Type.SCHEMATIC), observer));
    }

    /**
     * Builds a minimal Visio 2003 XML page with five layers indexed 0 to 4 and one shape in each.
     * For example, i = 1 gives Layer IX="1" named supply_fan and Shape ID="2" named
     * Shape_supply_fan whose LayerMember is 1. Every shape gets an add-on double-click formula and
     * a guarded text-edit lock, so tests can check that the renderer neutralises both.
     */
    static String vdx() {
        StringBuilder shapes = new StringBuilder();
        StringBuilder layers = new StringBuilder();
        String[] names = {"frame", "supply_fan", "return_fan", "user_defined1", "user_defined2"};
        for (int i = 0; i < names.length; i++) {
            layers.append("<Layer IX=\"").append(i).append("\"><Name>").append(names[i]).append("</Name></Layer>");
            shapes.append("<Shape ID=\"").append(i + 1).append("\" Name=\"Shape_").append(names[i]).append("\">")
                    .append("<LayerMem><LayerMember>").append(i).append("</LayerMember></LayerMem>")
                    .append("<Event><EventDblClick F=\"RUNADDON(&quot;jobbuilder&quot;)\">0</EventDblClick></Event>")
                    .append("<Protection><LockTextEdit F=\"GUARD(1)\">1</LockTextEdit></Protection></Shape>");
        }
        // The document uses a default namespace; the test later checks that the output does not
        // gain an xmlns:default prefix from it.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><VisioDocument xmlns=\"http://schemas.microsoft.com/visio/2003/core\">"
                + "<Pages><Page ID=\"0\" NameU=\"Page-1\"><PageSheet>" + layers + "</PageSheet><Shapes>" + shapes
                + "</Shapes></Page></Pages></VisioDocument>";
    }

    @Test
    void visioSchematicKeepsTheSelectedLayersAndNamesTheUserPoint() throws Exception {
        test.library.schematics.put(SchematicType.visio, TestLibrary.utf8(vdx()));

        String path = helper.getSchematicImage(test.equipment, temp, SchematicType.visio, true, false, false);

        // The preview is named after the equipment with a _preview suffix and written in the given
        // folder; the observer's errors become the failure message.
        assertEquals(new File(temp, "AHU-1_preview.vdx").getAbsolutePath(), path, observer.errors.toString());
        Element root = Dom4JUtility.loadXMLDocument(new File(path));
        List<Element> shapes = Dom4JUtility.getElementsIgnoreNamespace(root, "Shape");
        // The frame shape is dropped as well, along with the unselected return fan and the unused
        // second user slot.
        assertEquals(List.of("Shape_supply_fan", "Shape_user_defined1"), shapes.stream().map(s -> s.attributeValue("Name")).toList());
        // Layer definitions and shape memberships are removed entirely, not just emptied.
        assertTrue(Dom4JUtility.getElementsIgnoreNamespace(root, "Layer").isEmpty());
        assertTrue(Dom4JUtility.getElementsIgnoreNamespace(root, "LayerMem").isEmpty());
        Element userShape = shapes.get(1);
        // The first User cell holds the point's name and the second holds its type.
        assertEquals("Mixed Air Temp", userShape.element("User").elementText("Value"));
        assertEquals("AI", ((Element) userShape.elements("User").get(1)).elementText("Value"));
        // Every double-click formula and text-edit lock is reset, including those on shapes kept
        // from the drawing.
        for (Element event : Dom4JUtility.getElementsIgnoreNamespace(root, "EventDblClick")) {
            assertEquals("No Formula", event.attributeValue("F"));
        }
        for (Element lock : Dom4JUtility.getElementsIgnoreNamespace(root, "LockTextEdit")) {
            assertEquals("0", lock.getText());
            assertEquals("Inh", lock.attributeValue("F"));
        }
        String xml = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        assertFalse(xml.contains("xmlns:default"));

        // Unchanged selections: the stored path comes back without rendering again.
        new File(path).delete();
        assertEquals(path, helper.getSchematicImage(test.equipment, temp, SchematicType.visio, true, false, false));
        assertFalse(new File(path).exists());
    }

    @Test
    void aFailedSchematicPreviewIsRenderedAgainOnTheNextCall() throws Exception {
        // With no drawing stored the preview fails with null; the next call renders, so a failure
        // is not kept as the stored result.
        assertEquals(null, helper.getSchematicImage(test.equipment, temp, SchematicType.visio, true, false, false));

        test.library.schematics.put(SchematicType.visio, TestLibrary.utf8(vdx()));
        assertEquals(new File(temp, "AHU-1_preview.vdx").getAbsolutePath(),
                helper.getSchematicImage(test.equipment, temp, SchematicType.visio, true, false, false));
    }

    @Test
    void dxfSchematicIsBundledWithTheEquipmentDownload() throws Exception {
        // DXF pairs of group code and value: code 8 names the layer, code 40 a radius and code 1
        // the text.
        String dxf = "0\nSECTION\n2\nENTITIES\n"
                + "0\nLINE\n8\nframe\n10\n0.0\n"
                + "0\nCIRCLE\n8\nsupply_fan\n40\n2.5\n"
                + "0\nCIRCLE\n8\nreturn_fan\n40\n2.5\n"
                + "0\nTEXT\n8\nuser_defined1\n1\nPOINT 1\n"
                + "0\nTEXT\n8\nuser_defined2\n1\nPOINT 2\n"
                + "0\nENDSEC\n0\nEOF\n";
        test.library.schematics.put(SchematicType.dxf, TestLibrary.utf8(dxf));

        DownloadResult result = helper.getEquipmentFileForDownload(test.equipment, temp, false, false, false, false, false, false,
                null, true, false, SchematicType.dxf, false, GraphicIdentifier.base, "", Collections.<String>emptyList());

        // The bundle is named after the equipment and placed in the given folder.
        assertEquals(new File(temp, "AHU-1.zip").getAbsolutePath(), result.getEquipmentURL(), observer.errors.toString());
        try (ZipFile zip = new ZipFile(result.getEquipmentURL())) {
            assertNotNull(zip.getEntry("schematics/AHU-1.dxf"));
            // The DXF is read as ISO-8859-1, one byte per character.
            String written = new String(zip.getInputStream(zip.getEntry("schematics/AHU-1.dxf")).readAllBytes(), StandardCharsets.ISO_8859_1);
            // The frame line, the return fan circle and the second text are gone, and the first
            // text's value is replaced by the user point's name.
            assertEquals("0\nSECTION\n2\nENTITIES\n0\nCIRCLE\n8\nsupply_fan\n40\n2.5\n0\nTEXT\n8\nuser_defined1\n1\nMixed Air Temp\n"
                    + "0\nENDSEC\n0\nEOF\n", written);
        }
        assertTrue(result.getZnErrors().isEmpty());
    }

    @Test
    void svgSchematicDropsTheUnselectedLayers() throws Exception {
        // The supply fan layer is marked by an Inkscape label and the others by id, so both ways
        // of naming a layer are checked.
        test.library.schematics.put(SchematicType.svg, TestLibrary.utf8("<svg xmlns=\"http://www.w3.org/2000/svg\""
                + " xmlns:inkscape=\"http://www.inkscape.org/namespaces/inkscape\">"
                + "<g inkscape:label=\"supply_fan\"><circle r=\"2\"/></g><g id=\"return_fan\"><circle r=\"3\"/></g>"
                + "<g id=\"user_defined1\"><text>POINT</text></g><g id=\"user_defined2\"><text>POINT</text></g></svg>"));

        String path = helper.getSchematicImage(test.equipment, temp, SchematicType.svg, true, false, false);

        String svg = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        assertTrue(svg.contains("supply_fan") && svg.contains("<text>Mixed Air Temp</text>"), svg);
        assertFalse(svg.contains("return_fan") || svg.contains("user_defined2"));
    }

    @Test
    void userDefinedEquipmentGetsNoSchematic() throws Exception {
        test.library.schematics.put(SchematicType.visio, TestLibrary.utf8(vdx()));
        // Custom equipment is sent through a request built directly, since the helper is not used
        // for it.
        CustomEquipment custom = new CustomEquipment();
        custom.setDisplayName("My Unit");
        custom.setConnection(test.project.getConnection());
        SchematicServiceRequest request = new SchematicServiceRequest(test.project.getConnection(), observer);
        request.initialize(custom, new File(temp, "custom.vdx"), SchematicType.visio, true, false);
        Renderer renderer = new Renderer(TestProjects.preferences(Service.Type.SCHEMATIC), observer);
        renderer.addRequest(request);

        renderer.render();

        assertFalse(request.getResult().wasSuccessful());
        assertEquals("Cannot create a schematic for user-defined equipment", request.getResult().getMessage());
        // The rejected request leaves no file at its destination.
        assertFalse(new File(temp, "custom.vdx").exists());
    }

    @Test
    void aServiceThePreferencesDoNotStartLeavesAFailedResult() throws Exception {
        // Preferences that start only SPEC leave the schematic request unserved: the observer sees
        // just the error, and bundling writes no zip because no request succeeded.
        Renderer renderer = new Renderer(TestProjects.preferences(Service.Type.SPEC), observer);
        SchematicServiceRequest request = new SchematicServiceRequest(test.project.getConnection(), observer);
        request.initialize(test.equipment, new File(temp, "a.vdx"), SchematicType.visio, true, false);
        renderer.addRequest(request);

        renderer.render();
        renderer.bundle(new File(temp, "none.zip"));

        assertFalse(request.getResult().wasSuccessful());
        assertEquals(List.of("error SCHEMATIC"), observer.events);
        assertFalse(new File(temp, "none.zip").exists());
    }
}
