/*
 * Saves a project as specification XML and opens it again, checking that settings, products,
 * bidders, codes and history survive. The project is built on a TemplateOnlyConnection whose only
 * template is an empty section_mappings element. saveAs writes to a byte stream, Dom4JUtility
 * parses the bytes, and Project.openProject rebuilds from the root element. Further tests check
 * how RelatedSections maps older sections to newer ones, that a root other than specification is
 * refused, and that save fails with no file name.
 */
package com.callazo.salamander.foundation.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.connection.TemplateOnlyConnection;
import com.callazo.salamander.foundation.project.xml.XMLDataMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/** Saving a project as its specification XML and opening it again. */
class ProjectXmlTest {

    /**
     * One connection is shared by every test. Its section_mappings template is empty, so no
     * version mapping applies unless a test builds its own connection.
     */
    private static final SalConnection CONNECTION = connection();

    private static SalConnection connection() {
        Map<String, Element> templates = new HashMap<>();
        templates.put("section_mappings", Dom4JUtility.createDocument("section_mappings"));
        return TemplateOnlyConnection.of(templates);
    }

    /**
     * Builds a project touching each part the round trip checks: CSI 2004 format and BACnet
     * settings, the three product types, and a 2004 section with one child. It also adds a bidder,
     * a selected building code, document version "3", a history entry and the XML data mapper.
     */
    private static Project makeProject() {
        Project project = new Project("Office Tower");
        project.setConnection(CONNECTION);
        Settings settings = new Settings();
        settings.setCsi2004Format(true);
        settings.setBacnet(true);
        project.setSettings(settings);
        project.setDisplayName("Office Tower");
        // Each product type gets its own Products object; all three are set before a section is
        // added to one of them.
        for (String type : new String[] {Products.FURNISHED_NOT_INSTALLED, Products.INSTALLED_NOT_FURNISHED,
                Products.NOT_FURNISHED_NOT_INSTALLED}) {
            project.setProducts(new Products(type, CONNECTION));
        }
        Section section = project.getProducts(Products.NOT_FURNISHED_NOT_INSTALLED)
                .addProductSection("Controls", "23 09 23", false, false, "2004");
        // The child's reference name "boiler_controls" is how the reopened product is looked up,
        // and that product is expected to be selected.
        section.addSectionChild("Boiler controls", "boiler_controls", "", true, false, false);
        project.setRelatedSections(new RelatedSections(CONNECTION));
        Bidders bidders = new Bidders();
        bidders.addBidder("Acme Controls");
        project.setBidders(bidders);
        BuildingCodes codes = new BuildingCodes();
        BuildingCode code = new BuildingCode();
        code.setDescription("International Building Code");
        code.setSelected(true);
        codes.addBuildingCode(code);
        project.setCodes(codes);
        project.setDocumentVersion("3");
        // The message reference "history.changed" and the parameter list ["BACnet"] are both
        // expected back unchanged from the first history entry.
        project.getHistory().addEntry("settings", "history.changed", Arrays.asList("BACnet"));
        project.setDataMapper(new XMLDataMapper());
        return project;
    }

    @Test
    void savedProjectOpensWithItsContent() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The project is written to memory, and the bytes are parsed back into an element, so no
        // file is needed.
        makeProject().saveAs(out);

        Element specification = Dom4JUtility.loadXMLDocument(new ByteArrayInputStream(out.toByteArray()));
        // The saved root element must be named specification; openProject refuses any other name.
        assertEquals("specification", specification.getName());
        Project reopened = Project.openProject(specification, CONNECTION);

        assertEquals("Office Tower", reopened.getDisplayName());
        assertEquals("3", reopened.getDocumentVersion());
        assertTrue(reopened.getSettings().isCsi2004Format());
        assertEquals("2004", reopened.getSpecVersion());
        Product product = reopened.getProducts(Products.NOT_FURNISHED_NOT_INSTALLED).getProduct("boiler_controls");
        assertTrue(product.isSelected());
        assertEquals(Arrays.asList("Acme Controls"), reopened.getBidders().getBidders());
        // The reopened bidders are expected to report themselves modified, since the saved list
        // holds one bidder.
        assertTrue(reopened.getBidders().isModified());
        assertTrue(reopened.getCodes().getBuildingCode("International Building Code").isSelected());
        // the BACnet code is added on reading and follows the BACnet setting on writing
        assertTrue(reopened.getCodes().getBuildingCode(
                "ANSI/ASHRAE Standard 135, BACnet - A Data Communication Protocol for Building Automation and Control Systems") != null);
        HistoryEntry entry = reopened.getHistory().getEntries().get(0);
        assertEquals("history.changed", entry.getMessageReference());
        assertEquals(Arrays.asList("BACnet"), entry.getParamList());
        // No equipment was added, so none comes back.
        assertTrue(reopened.getEquipmentList().isEmpty());
    }

    @Test
    void olderSectionFollowsAllItsNewerSectionsAndUserSectionsStay() {
        // The mapping says the 1995 section "controls" corresponds to two 2004 sections, "bas" and
        // "meters".
        Map<String, Element> templates = new HashMap<>();
        templates.put("section_mappings", Dom4JUtility.loadXMLDocumentFromString("<section_mappings>"
                + "<section version='1995' reference_name='controls'><section version='2004' reference_name='bas'/>"
                + "<section version='2004' reference_name='meters'/></section></section_mappings>"));
        RelatedSections sections = new RelatedSections(TemplateOnlyConnection.of(templates));
        Section controls = sections.addSection("Controls", "controls", "15900", false, true, Section.VERSION_1995);
        sections.addSection("Automation", "bas", "23 09 23", true, true, Section.VERSION_2004);
        sections.addSection("Meters", "meters", "23 09 13", false, true, Section.VERSION_2004);
        // Of the 2004 sections only "bas" is selected. "meters" is not, and the user section is
        // selected.
        Section user = sections.addSection("Lighting", "lighting", "26 09 00", true, true, Section.VERSION_USER);

        // The 1995 section starts unselected and is expected to be selected after the update, with
        // "bas" selected and "meters" not.
        sections.updateSelectedSections(Section.VERSION_1995);
        assertTrue(controls.isSelected());

        // Removing the 1995 sections must leave the user-version section in place.
        sections.removeSections(Section.VERSION_1995);
        assertTrue(sections.getSections().contains(user));
    }

    @Test
    void otherRootElementIsRefused() {
        Element other = Dom4JUtility.createDocument("project");
        // The connection is null, and the root name alone is enough for the call to fail with
        // "Incorrect project element".
        Exception e = assertThrows(Exception.class, () -> Project.openProject(other, null));
        assertTrue(e.getMessage().contains("Incorrect project element"));
    }

    @Test
    void saveWithoutFileNameFails() {
        Project project = makeProject();
        // save needs a file name; after the failure, getFileName is expected to be an empty string
        // rather than a name.
        Exception e = assertThrows(Exception.class, project::save);
        assertTrue(e.getMessage().contains("no filename"));
        assertFalse(project.getFileName().length() > 0);
    }
}
