/*
 * Two tests of report output: one gives column widths to the XHTML column calculator and checks
 * the widths and shortage it reports; the other drives the CSV handler with SAX events from the
 * table helper and compares the bytes it writes.
 */
package com.callazo.green.web.reports.enhancedreporting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callazo.green.web.reports.enhancedreporting.excel.CSVDocumentHandler;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;
import com.callazo.green.web.reports.enhancedreporting.xhtml.XhtmlColumnCalculator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

/** The rules of the report documents: how columns share the page, and how CSV quotes its values. */
class ReportDocumentsTest {

    @Test
    void fixedWidthsComeFirstProportionalOnesShareTheRestButKeepWhatTheirTitleNeeds() {
        // With a page of 7.5, the 1.5in column is taken first, leaving 6 to share 2:1, which would
        // give 4 and 2. The last column's minimum of 3 wins, so the widths add up to 8.5, and the
        // test expects the 1.0 overflow as the shortage.
        XhtmlColumnCalculator calculator = XhtmlColumnCalculator.getColumnCalculator("7.5", new ColumnWidthMetric[] {
                new ColumnWidthMetric("1.5", "in"), new ColumnWidthMetric("2", "*"), new ColumnWidthMetric("1", "*", 3f)});
        assertArrayEquals(new float[] {1.5f, 4f, 3f}, calculator.getHeaderWidths());
        assertEquals(1.0f, calculator.getHorizontalShortage(), 0.001f);
    }

    @Test
    void csvQuotesValuesWithTheSeparatorOrQuotesAndWritesOnlyTheDataTable() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CSVDocumentHandler csv = new CSVDocumentHandler(out, null);
        csv.startDocument();
        // The rootTable's cell must not appear in the output; only the dataTable row is written,
        // with inner quotes doubled and a CRLF line end.
        table(csv, "rootTable", "Audit trail");
        table(csv, "dataTable", "a,b", "say \"hi\"", "plain");
        csv.endDocument();
        assertEquals("\"a,b\",\"say \"\"hi\"\"\",plain\r\n", out.toString(StandardCharsets.UTF_8));
    }

    private static void table(CSVDocumentHandler csv, String id, String... cells) throws Exception {
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "id", "id", "CDATA", id);
        csv.startElement("", "table", "table", atts);
        csv.startElement("", "tr", "tr", new AttributesImpl());
        for (String cell : cells) {
            csv.startElement("", "td", "td", new AttributesImpl());
            csv.characters(cell.toCharArray(), 0, cell.length());
            csv.endElement("", "td", "td");
        }
        csv.endElement("", "tr", "tr");
        csv.endElement("", "table", "table");
    }
}
