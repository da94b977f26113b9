/*
 * Tests SequenceOfOperation shown in metric units. Input values in the XHTML text are converted
 * from °F and cfm, and overrides apply through setValue or an Override in the list. Editing a copy
 * must leave the original's text unchanged. The helper valueOf reads one input's value attribute
 * back out of the rendered string.
 */
package com.callazo.salamander.foundation.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.salamander.common.Dom4JUtility;

import java.util.List;
import java.util.Vector;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/** A sequence of operation shown in metric units, with the user's overrides in place. */
class SequenceUnitsTest {

    /**
     * Two inputs carry English values with their units: 72 °F for occ_sp and 500 cfm for min_oa.
     */
    private static final String TEXT = "<div>Hold the space at <input name='occ_sp' id='occ_sp' value='72' units='°F'/>"
            + " while occupied, with <input name='min_oa' id='min_oa' value='500' units='cfm'/> outside air.</div>";

    private static String valueOf(String xhtml, String name) {
        // Wrapping in r lets text with several top-level nodes parse as one element. If no input
        // has the name, the cast gives null and the attributeValue call throws
        // NullPointerException.
        Element root = Dom4JUtility.convertStringToElement("<r>" + xhtml + "</r>");
        return ((Element) root.selectSingleNode("descendant::input[@name='" + name + "']")).attributeValue("value");
    }

    @Test
    void metricSequenceConvertsValuesAndKeepsOverrides() {
        SequenceOfOperation sequence = new SequenceOfOperation(null);
        List<Overridable> overrides = new Vector<>();
        sequence.setOverrides(overrides);
        // With true the text is shown in metric: 72 °F becomes (72 − 32) × 5/9 = 22.22, shown as
        // "22.2", and 500 cfm × 0.4719 = 235.97, shown as "236.0".
        sequence.addSequenceText(TEXT, true);

        String xhtml = sequence.getSequenceAsString();
        assertEquals("22.2", valueOf(xhtml, "occ_sp"));
        assertEquals("236.0", valueOf(xhtml, "min_oa"));

        // setValue returns true for an existing input name. The value is taken as given in the
        // displayed units, so "21.0" comes back both in the text and from getValue.
        assertTrue(sequence.setValue("occ_sp", "21.0"));
        assertEquals("21.0", valueOf(sequence.getSequenceAsString(), "occ_sp"));
        assertEquals("21.0", sequence.getValue("occ_sp"));
    }

    @Test
    void overrideEnteredInEnglishUnitsIsConvertedForAMetricText() {
        SequenceOfOperation sequence = new SequenceOfOperation(null);
        List<Overridable> overrides = new Vector<>();
        // The override "68" is in English units, so the metric text shows (68 − 32) × 5/9 =
        // "20.0".
        overrides.add(new Override("sequence", "occ_sp", "68", false));
        sequence.setOverrides(overrides);
        sequence.addSequenceText(TEXT, true);

        assertEquals("20.0", valueOf(sequence.getSequenceAsString(), "occ_sp"));
    }

    @Test
    void sequenceBuiltFromMetricTextIsMetric() {
        // The constructor taking the text and true gives the same conversion as addSequenceText
        // with true.
        assertEquals("22.2", valueOf(new SequenceOfOperation(TEXT, true, null).getSequenceAsString(), "occ_sp"));
    }

    @Test
    void valueSetBackToItsDefaultIsShownAgain() {
        SequenceOfOperation sequence = new SequenceOfOperation(null);
        sequence.setOverrides(new Vector<>());
        sequence.addSequenceText(TEXT, false);
        // With false the text stays in English units, and the override "68" is shown unconverted.
        sequence.setValue("occ_sp", "68");
        assertEquals("68", valueOf(sequence.getSequenceAsString(), "occ_sp"));

        // Setting the value back to the text's own 72 is expected to show 72 again.
        sequence.setValue("occ_sp", "72");
        assertEquals("72", valueOf(sequence.getSequenceAsString(), "occ_sp"));
    }

    @Test
    void overrideOnACopyLeavesTheOriginalAlone() {
        SequenceOfOperation original = new SequenceOfOperation(null);
        original.setOverrides(new Vector<>());
        original.addSequenceText(TEXT, false);
        SequenceOfOperation copy = original.copy();
        copy.setValue("occ_sp", "68");
        // The copy is rendered after its change, so any shared state would have been updated
        // before the original is checked.
        copy.getSequenceAsString();

        assertEquals("72", valueOf(original.getSequenceAsString(), "occ_sp"));
    }
}
