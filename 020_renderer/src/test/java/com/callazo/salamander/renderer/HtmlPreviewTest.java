/*
 * Checks the HTML previews that run through the module's stylesheets installed in a temp folder.
 * Setup installs ten stylesheets, switches the project to the XML data mapper, sets BACnet, three
 * workstations and one bidder, and loads small XML templates for every part the preview pulls in.
 * Each test then reads the written file and looks for pieces from the templates, settings and
 * bidders. Deleting one stylesheet must make the specification preview return null.
 */
package com.callazo.salamander.renderer;

import com.callazo.salamander.foundation.project.xml.XMLDataMapper;
import com.callazo.salamander.renderer.services.Service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HTML previews made through the stylesheets (the module's plain ones, installed as an
 * installation has them): the specification, its table of contents and the compliance checklist.
 */
class HtmlPreviewTest {

    @TempDir
    File temp;

    TestProjects test;
    TestProjects.RecordingObserver observer;
    RendererHelper helper;

    @BeforeEach
    void setUp() throws Exception {
        // The second test deletes evaluate.xsl from the stylesheet directory, so these files are
        // expected to land there.
        Stylesheets.install(new File(temp, "install"), "evaluate.xsl", "bidders.xsl", "building_codes.xsl", "products.xsl",
                "sections.xsl", "equipment_2004.xsl", "equipment_header_2004.xsl", "equipmenttotoc_2004.xsl",
                "navigation_toc.xsl", "document_toc.xsl");
        test = new TestProjects(temp);
        test.project.setDataMapper(new XMLDataMapper());
        // BACnet on and modem and wireless access left unset decide which conditional paragraphs
        // of the spec template survive.
        test.project.getSettings().setBacnet(true);
        test.project.getSettings().setWorkStationsProvided("3");
        test.project.getBidders().addBidder("Acme Controls");
        // An "if" element keeps its content only when the setting is on and "unless" only when it
        // is off. So BACnet and "No modem." are kept and "Wireless access." is dropped.
        test.library.xmlTemplates.put("ashrae_spec_2004", "<ashrae_spec title=\"Specification\"><h1>Building automation</h1>"
                + "<if setting=\"bacnet\"><p>The system uses BACnet.</p></if><unless setting=\"modem\"><p>No modem.</p></unless>"
                + "<if setting=\"wap\"><p>Wireless access.</p></if><userdata/></ashrae_spec>");
        test.library.xmlTemplates.put("table_of_contents_2004", "<table_of_contents><entry title=\"Part 1 - General\" anchor=\"part1\"/><userdata/></table_of_contents>");
        test.library.xmlTemplates.put("highlights", "<highlights><p>Highlighted text</p></highlights>");
        test.library.xmlTemplates.put("part_1_general_2004", "<part><p>Part one text.</p></part>");
        test.library.xmlTemplates.put("part_2_products_2004", "<part><p>Part two text.</p></part>");
        test.library.xmlTemplates.put("part_3_execution_2004", "<part><p>Part three text.</p></part>");
        test.library.xmlTemplates.put("glossary", "<glossary><p>AHU: air handling unit</p></glossary>");
        test.library.xmlTemplates.put("abbreviations", "<abbreviations><p>BI: binary input</p></abbreviations>");
        // The setting-value element is expected to be replaced by the setting's value, here "3".
        test.library.xmlTemplates.put("tech_comp_checklist", "<checklist title=\"Compliance\"><p>Workstations: <setting-value name=\"workstations_provided\"/></p><userdata/></checklist>");
        observer = new TestProjects.RecordingObserver();
        helper = new RendererHelper(test.project.getConnection(), new Renderer(TestProjects.preferences(Service.Type.SPEC), observer));
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void specificationPreview() throws Exception {
        String path = helper.getSpecForPreview(test.project, false);

        // The preview file name is the project name lowercased, "main plant.htm".
        assertEquals(new File(temp, "main plant.htm").getAbsolutePath(), path, observer.errors.toString());
        String html = read(path);
        assertTrue(html.startsWith("<html><head><title>Specification</title></head><body><h1>Building automation</h1>"), html);
        assertTrue(html.contains("The system uses BACnet.") && html.contains("No modem.") && !html.contains("Wireless access."));
        assertTrue(html.contains("<div class=\"toc\"><h2>Table of contents</h2>"), html);
        assertTrue(html.contains("<li>Acme Controls</li>"));
        assertTrue(html.contains("<div class=\"part_1_general\"><part><p>Part one text.</p></part></div>"), html);
        // One equipment type is counted, even though the equipment is typical of 2.
        assertTrue(html.contains("<h2>Equipment</h2><p>1 equipment types,"), html);
        assertTrue(html.contains("AHU-1 (typical of 2)</a><div class=\"sequence\">"));
        assertTrue(html.contains("<div class=\"equipmentsummary\"><table"));
        assertTrue(html.contains("Highlighted text") && html.contains("AHU: air handling unit") && html.contains("BI: binary input"));
    }

    @Test
    void aSpecificationWhoseStylesheetIsMissingIsNotPreviewed() throws Exception {
        new File(com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory.getStylesheetDirectory(), "evaluate.xsl").delete();

        // Without evaluate.xsl the preview yields null instead of a path.
        assertEquals(null, helper.getSpecForPreview(test.project, false));
    }

    @Test
    void tableOfContentsAndComplianceChecklistPreviews() throws Exception {
        String toc = read(helper.getTableOfContentsPreview(test.project, false));
        // Each contents entry becomes a link to its anchor, opened in the "specification" frame;
        // the equipment entries follow.
        assertTrue(toc.startsWith("<ul class=\"navigation\"><li><a href=\"#part1\" target=\"specification\">Part 1 - General</a></li>"), toc);
        assertTrue(toc.contains(">AHU-1</a></li></ul>"), toc);

        String checklist = read(helper.getComplianceChecklistPreview(test.project, false));
        assertTrue(checklist.contains("<p>Workstations: 3</p>") && checklist.contains("<li>Acme Controls</li>"), checklist);
        // No setting element is left in the output once its value has been filled in.
        assertFalse(checklist.contains("<setting"));
    }
}
