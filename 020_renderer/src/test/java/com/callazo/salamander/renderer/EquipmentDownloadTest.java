/*
 * Drives RendererHelper.getEquipmentFileForDownload for the single test equipment and checks the
 * result. The checks cover the bundled zip's entries and their order, the ODT sequences, the
 * program spec HTML and a Word-style HTML export. Each test builds its own project, library
 * content and Renderer, choosing which service types are on. The observer's recorded errors serve
 * as assertion messages, and its event list records which requests started and completed.
 */
package com.callazo.salamander.renderer;

import com.callazo.salamander.foundation.project.Attachment;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.spec.SpecService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The equipment download: sequences and points, program spec, the selected driver and the chosen
 * attachments of one equipment, rendered in one pass and bundled.
 */
class EquipmentDownloadTest {

    @TempDir
    File temp;

    @Test
    void equipmentFilesAreBundled() throws Exception {
        TestProjects test = new TestProjects(temp);
        // Program spec text keyed by the fan, which the bundle's HTM entry is expected to contain
        // after the equipment name.
        test.library.programSpecTexts.put("supply_fan", "<p>Start the fan.</p>");
        // The driver's file name matches the selected driver below, and it is bundled under that
        // name.
        test.library.drivers.put("drv_fan_1-02.driver", "DRIVER".getBytes(StandardCharsets.US_ASCII));
        // Two attachments are in the library, but only "manual.pdf" is asked for; "missing.pdf" is
        // in no library entry and gets no entry in the zip.
        test.library.attachments.add(new Attachment("manual.pdf", "Manual", "PDF".getBytes(StandardCharsets.US_ASCII)));
        test.library.attachments.add(new Attachment("wiring.pdf", "Wiring", "W".getBytes(StandardCharsets.US_ASCII)));
        test.equipment.setSelectedDriverName("drv_fan_1-02.driver");
        TestProjects.RecordingObserver observer = new TestProjects.RecordingObserver();
        Renderer renderer = new Renderer(TestProjects.preferences(Service.Type.SPEC, Service.Type.DRIVER, Service.Type.ATTACHMENT), observer);
        RendererHelper helper = new RendererHelper(test.project.getConnection(), renderer);
        // The download folder is only named here; the test expects the zip to be written into it.
        File folder = new File(temp, "download");

        DownloadResult result = helper.getEquipmentFileForDownload(test.equipment, folder, false, false, false, false, true, true,
                SpecService.FileType.ODT, false, true, SchematicType.visio, false, GraphicIdentifier.base, "",
                Arrays.asList("manual.pdf", "missing.pdf"));

        // The zip takes the equipment's name; the recorded errors explain a mismatch.
        assertEquals(new File(folder, "AHU-1.zip").getAbsolutePath(), result.getEquipmentURL(), observer.errors.toString());
        try (ZipFile zip = new ZipFile(result.getEquipmentURL())) {
            List<String> names = Collections.list(zip.entries()).stream().map(e -> e.getName()).toList();
            // Expected order: sequences document, program spec HTML, driver, then attachments,
            // each prefixed with the equipment name and a dash.
            assertEquals(Arrays.asList("AHU-1.odt", "AHU-1.htm", "drv_fan_1-02.driver", "AHU-1-manual.pdf"), names);
            String programSpec = new String(zip.getInputStream(zip.getEntry("AHU-1.htm")).readAllBytes(), StandardCharsets.UTF_8);
            // Either form of the program spec text is accepted, markup escaped or kept as tags.
            assertTrue(programSpec.contains("<span style=\"font-weight:bold\">AHU-1</span>&lt;p&gt;Start the fan.&lt;/p&gt;")
                    || programSpec.contains("AHU-1</span><p>Start the fan.</p>"), programSpec);
        }
        String sequences = OdtTemplate.entry(new File(folder, "AHU-1.odt"), "content.xml");
        // The ODT content shows the equipment's count, "typical of 2", and a point of the test
        // equipment.
        assertTrue(sequences.contains("AHU-1 (typical of 2)") && sequences.contains("Fan Start"));
        // The requests queued for this download are expected to be gone from the renderer
        // afterwards.
        assertTrue(renderer.getRequests().isEmpty());
    }

    @Test
    void noSelectedDriverFailsOnlyTheDriverRequest() throws Exception {
        TestProjects test = new TestProjects(temp);
        TestProjects.RecordingObserver observer = new TestProjects.RecordingObserver();
        Renderer renderer = new Renderer(TestProjects.preferences(Service.Type.SPEC, Service.Type.DRIVER), observer);
        RendererHelper helper = new RendererHelper(test.project.getConnection(), renderer);

        // No driver is selected here, so only the HTML spec entry is expected in the zip.
        DownloadResult result = helper.getEquipmentFileForDownload(test.equipment, temp, false, false, false, false, false, true,
                SpecService.FileType.HTML, false, true, SchematicType.visio, false, GraphicIdentifier.base, "",
                Collections.<String>emptyList());

        try (ZipFile zip = new ZipFile(result.getEquipmentURL())) {
            assertEquals(List.of("AHU-1.htm"), Collections.list(zip.entries()).stream().map(e -> e.getName()).toList());
        }
        // The DRIVER request still starts and completes after SPEC, so a missing driver does not
        // stop the other request.
        assertEquals(Arrays.asList("start SPEC", "complete SPEC", "start DRIVER", "complete DRIVER"), observer.events);
    }

    @Test
    void sequencesAndPointsAsWordHtml() throws Exception {
        // Installs the 1995 equipment stylesheet that the DOC export is expected to use.
        Stylesheets.install(new File(temp, "install"), "equipment_1995.xsl");
        TestProjects test = new TestProjects(temp);
        TestProjects.RecordingObserver observer = new TestProjects.RecordingObserver();
        RendererHelper helper = new RendererHelper(test.project.getConnection(),
                new Renderer(TestProjects.preferences(Service.Type.SPEC), observer));

        DownloadResult result = helper.getEquipmentFileForDownload(test.equipment, temp, false, false, false, false, true, false,
                SpecService.FileType.DOC, false, false, SchematicType.visio, false, GraphicIdentifier.base, "",
                Collections.<String>emptyList());

        assertTrue(new File(result.getEquipmentURL()).exists(), observer.errors.toString());
        // The DOC output is HTML text written as AHU-1.doc in the given folder.
        String html = new String(java.nio.file.Files.readAllBytes(new File(temp, "AHU-1.doc").toPath()), StandardCharsets.UTF_8);
        assertTrue(html.startsWith("<html><head><meta http-equiv=\"Content-Type\""));
        assertTrue(html.contains("style=\"font-weight:bold\">AHU-1 (typical of 2)</a><div class=\"sequence\">"), html);
        assertTrue(html.contains("The supply fan starts at <span class=\"value\">6:00</span> each day."));
        // One point row: name, type, then X, empty, X for the three flags that follow.
        assertTrue(html.contains("<td>Supply Temp</td><td>AI</td><td>X</td><td/><td>X</td>"), html);
    }
}
