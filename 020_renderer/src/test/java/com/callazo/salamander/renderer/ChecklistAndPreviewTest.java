/*
 * Covers the consistency checklist, the glossary and point summary previews, and the condition
 * parser. Each test starts from a fresh project whose equipment has user sequence text, and a
 * RendererHelper over a Renderer with only the SPEC service. Rule-guarded content is checked both
 * ways: in the XML checklist through rule elements, and in the OpenDocument template through ODF
 * section conditions and conditional text. Failures are read from the observer's recorded errors,
 * which also serve as assertion messages.
 */
package com.callazo.salamander.renderer;

import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.renderer.services.Service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The consistency checklist (HTML preview from the library's XML checklist, and OpenDocument from
 * its template), settled by the project's rules, and the glossary and point summary previews.
 * The air handler has its own sequence text but no user points, so the NeedPoints rule holds.
 */
class ChecklistAndPreviewTest {

    @TempDir
    File temp;

    TestProjects test;
    TestProjects.RecordingObserver observer;
    RendererHelper helper;

    @BeforeEach
    void setUp() throws Exception {
        test = new TestProjects(temp);
        // Sequence text with no user points is what makes NeedPoints hold and NeedSequenceText not
        // hold in the assertions below.
        test.equipment.setUserSequenceOfOperation("<div>Custom text.</div>");
        observer = new TestProjects.RecordingObserver();
        helper = new RendererHelper(test.project.getConnection(), new Renderer(TestProjects.preferences(Service.Type.SPEC), observer));
    }

    /**
     * Reads the whole file as UTF-8, for comparing rendered output as text.
     */
    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void consistencyChecklistPreviewKeepsTheRulesThatHold() throws Exception {
        // The plain paragraph outside any rule is expected always; each rule element's content is
        // expected only while that rule holds, so the NeedSequenceText paragraph must be dropped.
        test.library.xmlTemplates.put("checklist_2004", "<checklist><p>Check the schedules.</p>"
                + "<rule class=\"com.callazo.salamander.foundation.rules.NeedPoints\"><p>Add points for the custom sequence.</p></rule>"
                + "<rule class=\"com.callazo.salamander.foundation.rules.NeedSequenceText\"><p>Add sequence text.</p></rule></checklist>");

        String path = helper.getConsistencyChecklistPreview(test.project, false);

        // The recorded errors are the failure message, so a null or different path shows what went
        // wrong.
        assertEquals(new File(temp, "consistency.htm").getAbsolutePath(), path, observer.errors.toString());
        String html = read(path);
        assertTrue(html.contains("Check the schedules.") && html.contains("Add points for the custom sequence."), html);
        assertFalse(html.contains("Add sequence text."));
        // Cached: a second call returns the stored path without rendering.
        new File(path).delete();
        assertEquals(path, helper.getConsistencyChecklistPreview(test.project, false));
        // The file staying deleted shows the second call wrote nothing.
        assertFalse(new File(path).exists());
    }

    @Test
    void consistencyChecklistDocumentIsSettledByTheRules() throws Exception {
        // A section with text:display="condition" is hidden when its condition is true. NeedPoints
        // holds, so "!NeedPoints" is false and the Points section stays, without its condition
        // attributes. PhoneLineForModem is expected false, so "not PhoneLineForModem" is true and
        // the Modem section is removed. Neither schedule conflict holds, so the conditional text
        // becomes the string "consistent".
        test.library.templates.put("consistency_checklist_template_2004", OdtTemplate.withBody(
                "<text:section text:name=\"Points\" text:condition=\"ooow:!NeedPoints\" text:display=\"condition\">"
                        + "<text:p>Add points for the custom sequence.</text:p></text:section>"
                        + "<text:section text:name=\"Modem\" text:condition=\"ooow:not PhoneLineForModem\" text:display=\"condition\">"
                        + "<text:p>Order a phone line.</text:p></text:section>"
                        + "<text:p>Schedules: <text:conditional-text text:condition=\"ooow:ConflictingSchedulesVAV or ConflictingSchedulesDDA\""
                        + " text:string-value-if-true=\"conflict\" text:string-value-if-false=\"consistent\">?</text:conditional-text></text:p>"));

        String zipPath = helper.getSpecForDownload(test.project, false, true, false, false, false, SchematicType.visio,
                Collections.<String>emptyList(), false);

        // The bundle is named after the project, and the checklist document is expected beside it
        // in the same folder as consistency.odt.
        assertEquals(new File(temp, "Main Plant.zip").getAbsolutePath(), zipPath, observer.errors.toString());
        String content = OdtTemplate.entry(new File(temp, "consistency.odt"), "content.xml");
        assertTrue(content.contains("<text:section text:name=\"Points\"><text:p>Add points for the custom sequence.</text:p></text:section>"), content);
        assertFalse(content.contains("Order a phone line."));
        assertTrue(content.contains("Schedules: consistent"));
    }

    @Test
    void aConditionOnAnUnknownRuleFailsTheChecklist() throws Exception {
        // NeedUnicorns names no known rule, so evaluating this condition is expected to fail the
        // whole download.
        test.library.templates.put("consistency_checklist_template_2004", OdtTemplate.withBody(
                "<text:section text:name=\"X\" text:condition=\"ooow:NeedUnicorns\"><text:p>x</text:p></text:section>"));

        String zipPath = helper.getSpecForDownload(test.project, false, true, false, false, false, SchematicType.visio,
                Collections.<String>emptyList(), false);

        // On failure no path is returned, and the first recorded error carries the exception that
        // names the unknown property.
        assertEquals(null, zipPath);
        assertTrue(observer.errors.get(0).getException().getMessage().contains("Unknown property 'NeedUnicorns'"));
    }

    @Test
    void glossaryAndPointSummaryPreviews() throws Exception {
        test.library.xmlTemplates.put("glossary", "<glossary><h2>Glossary</h2><p>AHU: air handling unit</p></glossary>");

        // The preview holds only the children of the glossary root, not the glossary element
        // itself.
        assertEquals("<h2>Glossary</h2><p>AHU: air handling unit</p>", read(helper.getGlossary(test.project, false)));
        String summary = read(helper.getPointSummaryPreview(test.project, false));
        assertTrue(summary.startsWith("<equipmentsummary><table"), summary);
        assertTrue(summary.contains("AHU-1"), summary);
    }

    @Test
    void pointSummaryKeepsANameWithALessThanSign() throws Exception {
        test.equipment.setDisplayName("AHU<2");

        String summary = read(helper.getPointSummaryPreview(test.project, false));
        // The "<" in the name is expected escaped as "&lt;", with the project's count of 2 shown
        // on the next line.
        assertTrue(summary.contains("AHU&lt;2<br/>(Typical of 2)"), summary);
    }

    @Test
    void malformedConditionsAreRejected() {
        com.callazo.salamander.renderer.spec.odt.ConditionalHandler handler = new com.callazo.salamander.renderer.spec.odt.ConditionalHandler();
        // Only the name "a" is true; every other name, such as "b", is false.
        com.callazo.salamander.renderer.spec.odt.property.BooleanPropertyMap map = name -> name.equals("a");
        // The "ooow:" prefix is accepted; with a true and b false, "!(b || false)" is true, so the
        // whole condition is true.
        assertTrue(handler.evaluate("ooow:a && !(b || false)", map));
        assertTrue(handler.evaluate("a == 1", map));
        // Keywords are accepted in upper case: "NOT a" is false and b is false, so the result is
        // false.
        assertFalse(handler.evaluate("NOT a OR b", map));
        // A trailing operator and an unclosed parenthesis are rejected with
        // IllegalArgumentException rather than evaluated.
        assertThrows(IllegalArgumentException.class, () -> handler.evaluate("a and", map));
        assertThrows(IllegalArgumentException.class, () -> handler.evaluate("(a", map));
    }
}
