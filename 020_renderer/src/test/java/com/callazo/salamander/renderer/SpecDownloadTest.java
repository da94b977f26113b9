/*
 * Renders the project specification download for the test project and inspects the zip and its
 * OpenDocument files. The first test sets project settings, a bidder and two codes, then checks
 * that the text reflects them: conditional paragraphs appear or not, unused codes are left out,
 * and equipment, sequences and totals are written. The second test stores a spec template that
 * lacks one placeholder and checks that the spec request fails, reports the error and produces no
 * zip.
 */
package com.callazo.salamander.renderer;

import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.renderer.services.Service;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The project specification download: specification, compliance checklist and sequences & points
 * as OpenDocument files made from the library's templates, bundled into one zip.
 */
class SpecDownloadTest {

    @TempDir
    File temp;

    @Test
    void specificationChecklistAndSequencesAreBundled() throws Exception {
        TestProjects test = new TestProjects(temp);
        Settings settings = test.project.getSettings();
        // Each of these settings feeds a check below: BACnet on shows its paragraph, the bidder is
        // listed and the workstation count reaches the checklist.
        settings.setProjectNumber("P-17");
        settings.setBacnet(true);
        settings.setLimitBidders(true);
        settings.setWorkStationsProvided("3");
        test.project.getBidders().addBidder("Acme Controls");
        TestProjects.addCode(test.project.getCodes(), "Local fire code", true, "Section 9");
        // Only the code marked as used should appear, together with its section text.
        TestProjects.addCode(test.project.getCodes(), "Unused code", false);

        TestProjects.RecordingObserver observer = new TestProjects.RecordingObserver();
        Renderer renderer = new Renderer(TestProjects.preferences(Service.Type.SPEC), observer);
        RendererHelper helper = new RendererHelper(test.project.getConnection(), renderer);
        String zipPath = helper.getSpecForDownload(test.project, true, false, true, true, false, SchematicType.visio,
                Collections.<String>emptyList(), false);

        assertNotNull(zipPath, observer.errors.toString());
        assertEquals(new File(temp, "Main Plant.zip").getAbsolutePath(), zipPath);
        try (ZipFile zip = new ZipFile(zipPath)) {
            // The entries must be in this order: specification, compliance checklist, then
            // sequences and points. The specification file uses the lower-cased project name.
            assertEquals(Arrays.asList("main plant.odt", "compliance.odt", "sequence_points.odt"),
                    Collections.list(zip.entries()).stream().map(e -> e.getName()).toList());
        }
        // The renderer's request list is empty once the download has been bundled.
        assertTrue(renderer.getRequests().isEmpty());

        File spec = new File(temp, "main plant.odt");
        // OpenDocument needs the mimetype entry first and uncompressed; the helper reports that
        // entry as "mimetype (stored)".
        assertEquals("mimetype (stored)", OdtTemplate.entryNames(spec).get(0));
        String content = OdtTemplate.entry(spec, "content.xml");
        assertTrue(content.contains("Project Main \"Plant\" no. P-17"));
        assertTrue(OdtTemplate.entry(spec, "styles.xml").contains("<text:p>Main \"Plant\"</text:p>"));
        // A placeholder with no value must not be left in the text.
        assertFalse(content.contains("NeverFilled"));
        assertTrue(content.contains("BACnet is required."));
        assertFalse(content.contains("A modem is required."));
        assertTrue(content.contains("Units: inch-pound"));
        assertTrue(content.contains("Acme Controls"));
        assertTrue(content.contains("Local fire code") && content.contains("Section 9") && !content.contains("Unused code"));
        assertTrue(content.contains("Section Includes"));
        assertTrue(content.contains("text:string-value=\"AHU-1 (typical of 2)\""));
        assertTrue(content.contains("<text:span>The supply fan starts at </text:span><text:span>6:00</text:span><text:span> each day.</text:span>"));
        assertTrue(content.contains("It proves flow."));
        assertTrue(content.contains("<text:p text:style-name=\"Cell\">Fan Status</text:p>"));
        // The totals line counts six hardware points across the project's equipment.
        assertTrue(content.contains("Project Totals") && content.contains("Total Hardware (6)"));
        // The Templates section of the template is removed from the output.
        assertFalse(content.contains("text:name=\"Templates\""));

        String sequences = OdtTemplate.entry(new File(temp, "sequence_points.odt"), "content.xml");
        assertTrue(sequences.contains("AHU-1 (typical of 2)") && sequences.contains("Supply Temp"));
        // The sequences document repeats the equipment and its points but carries no project
        // totals.
        assertFalse(sequences.contains("Project Totals"));
        assertTrue(OdtTemplate.entry(new File(temp, "compliance.odt"), "content.xml").contains("Workstations: 3"));
    }

    @Test
    void aTemplateWithoutARequiredPlaceholderFailsTheRequest() throws Exception {
        TestProjects test = new TestProjects(temp);
        // The 2004 spec template is replaced by a copy without the RelatedSections placeholder.
        test.library.templates.put("spec_template_2004", OdtTemplateWithout.placeholder("RelatedSections"));
        TestProjects.RecordingObserver observer = new TestProjects.RecordingObserver();
        Renderer renderer = new Renderer(TestProjects.preferences(Service.Type.SPEC), observer);
        RendererHelper helper = new RendererHelper(test.project.getConnection(), renderer);

        String zipPath = helper.getSpecForDownload(test.project, true, false, false, false, false, SchematicType.visio,
                Collections.<String>emptyList(), false);

        // One failed document makes the whole download return null instead of a zip path.
        assertEquals(null, zipPath);
        // The service still completes after the error, so the observer sees start, error and
        // complete in that order.
        assertEquals(Arrays.asList("start SPEC", "error SPEC", "complete SPEC"), observer.events);
        assertTrue(observer.errors.get(0).getException().getMessage().contains("Placeholder 'RelatedSections' not found"));
    }
}
