/*
 * Builds OpenDocument text templates for tests as in-memory zips, and reads written documents
 * back. content() lays out the body, and styles() adds list styles and a page header that holds a
 * placeholder. bytes() packs content.xml, styles.xml, a mimetype entry and a manifest into a zip;
 * withBody swaps in a caller's body. entryNames and entry open a written document again to check
 * its entry list or one entry's text.
 */
package com.callazo.salamander.renderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A small OpenDocument text template for the tests, holding what the specification builders look
 * for: placeholders (one in the page header), conditional sections and text, the equipment
 * section, the list styles and, in the "Templates" section, the table templates.
 */
class OdtTemplate {
    /**
     * Namespace declarations shared by the content and styles roots, so every prefix used in the
     * fragments resolves.
     */
    static final String NS = "xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
            + " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
            + " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\"";

    static String placeholder(String name) {
        // The placeholder text is the name in escaped angle brackets, e.g. "ProjectName" gives
        // "&lt;ProjectName&gt;".
        return "<text:placeholder text:placeholder-type=\"text\">&lt;" + name + "&gt;</text:placeholder>";
    }

    /**
     * The column count follows the headers. PointList's five headers give five header cells and
     * one pattern row whose single cell is repeated five times.
     */
    static String table(String name, String... headers) {
        StringBuilder table = new StringBuilder("<table:table table:name=\"" + name + "\">");
        table.append("<table:table-column table:number-columns-repeated=\"" + headers.length + "\"/>");
        table.append("<table:table-header-rows><table:table-row>");
        for (String header : headers) {
            table.append("<table:table-cell><text:p>").append(header).append("</text:p></table:table-cell>");
        }
        table.append("</table:table-row></table:table-header-rows>");
        // The pattern row is one cell repeated across all columns, holding an empty paragraph
        // styled "Cell".
        table.append("<table:table-row><table:table-cell table:number-columns-repeated=\"" + headers.length
                + "\"><text:p text:style-name=\"Cell\"/></table:table-cell></table:table-row>");
        return table.append("</table:table>").toString();
    }

    static String content() {
        StringBuilder body = new StringBuilder();
        body.append("<text:p>Project ").append(placeholder("ProjectName")).append(" no. ").append(placeholder("ProjectNumber")).append("</text:p>");
        body.append("<text:p>Workstations: ").append(placeholder("Workstations")).append("</text:p>");
        // Each name gets a paragraph of its own holding only the placeholder.
        for (String name : new String[]{"ProductsFurnishedNotInstalled", "ProductsInstalledNotFurnished", "ProductsIntegrated",
                "RelatedSections", "BiddersTable", "CodesAndStandards", "EquipmentSectionIncludes", "NeverFilled"}) {
            body.append("<text:p>").append(placeholder(name)).append("</text:p>");
        }
        // Both sections are shown only when their condition is false: BACnet text when bacnet is
        // set, modem text when modem is set.
        body.append("<text:section text:name=\"BacnetSection\" text:condition=\"ooow:!bacnet\" text:display=\"condition\">"
                + "<text:p>BACnet is required.</text:p></text:section>");
        body.append("<text:section text:name=\"ModemSection\" text:condition=\"ooow:!modem\" text:display=\"condition\">"
                + "<text:p>A modem is required.</text:p></text:section>");
        // The conditional text is expected to become "SI" or "inch-pound", depending on is_metric.
        body.append("<text:p>Units: <text:conditional-text text:condition=\"ooow:is_metric\" text:string-value-if-true=\"SI\""
                + " text:string-value-if-false=\"inch-pound\">?</text:conditional-text></text:p>");
        body.append("<text:section text:name=\"EquipmentSection\"><text:h text:outline-level=\"1\">Equipment</text:h></text:section>");
        // The table templates sit together in the section named "Templates".
        body.append("<text:section text:name=\"Templates\">");
        body.append(table("PointSummary", "Equipment", "Qty", "AI", "AO", "BI", "BO", "AV", "BV", "Loop", "Sched", "Trend", "Alarm", "Graphic"));
        body.append(table("PointList", "Point", "Type", "Trend", "Alarm", "Graphic"));
        body.append("</text:section>");
        // Unlike withBody, this content carries an empty office:automatic-styles element.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content " + NS + " office:version=\"1.2\">"
                + "<office:automatic-styles/><office:body><office:text>" + body + "</office:text></office:body></office:document-content>";
    }

    static String listStyle(String displayName) {
        // Spaces in the display name become "_20_" in the style name, e.g. "Equipment Sequence"
        // gives "Equipment_20_Sequence", which the Sequence_20_Item paragraph style refers to.
        return "<text:list-style style:name=\"" + displayName.replace(" ", "_20_") + "\" style:display-name=\"" + displayName + "\">"
                + "<text:list-level-style-number text:level=\"1\" style:num-format=\"1\"/></text:list-style>";
    }

    static String styles() {
        // The master page header carries a placeholder, so styles.xml needs filling as well as
        // content.xml.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-styles " + NS + " office:version=\"1.2\"><office:styles>"
                + listStyle("Equipment Sequence") + listStyle("Equipment Includes") + listStyle("Unformatted List") + listStyle("Related Sections List")
                + "<style:style style:name=\"Sequence_20_Item\" style:family=\"paragraph\" style:list-style-name=\"Equipment_20_Sequence\"/>"
                + "</office:styles><office:master-styles><style:master-page style:name=\"Standard\"><style:header><text:p>"
                + placeholder("HeaderProjectName") + "</text:p></style:header></style:master-page></office:master-styles></office:document-styles>";
    }

    static byte[] bytes() throws IOException {
        return bytes(content());
    }

    /** A template of the given body text (inside office:text) and the usual styles. */
    static byte[] withBody(String body) throws IOException {
        // The body goes straight into office:text, and styles.xml is the same as for the default
        // template.
        return bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content " + NS + " office:version=\"1.2\">"
                + "<office:body><office:text>" + body + "</office:text></office:body></office:document-content>");
    }

    static byte[] bytes(String content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The mimetype entry is written first; like the others it uses ZipOutputStream's
            // default DEFLATED method.
            put(zip, "mimetype", "application/vnd.oasis.opendocument.text");
            put(zip, "content.xml", content);
            put(zip, "styles.xml", styles());
            put(zip, "META-INF/manifest.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">"
                    + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
                    + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
                    + "<manifest:file-entry manifest:full-path=\"styles.xml\" manifest:media-type=\"text/xml\"/>"
                    + "</manifest:manifest>");
        }
        // The bytes are taken only after the try block has closed the zip stream, which writes the
        // zip's central directory.
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // Entries are written as UTF-8, matching the encoding the XML declarations state.
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** The entry names of a written document, in order. */
    static List<String> entryNames(File odt) throws IOException {
        List<String> names = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(odt))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // A STORED entry is marked, e.g. "mimetype (stored)", so tests can check how each
                // entry was written.
                names.add(entry.getName() + (entry.getMethod() == ZipEntry.STORED ? " (stored)" : ""));
            }
        }
        return names;
    }

    /** One entry of a written document as text. */
    static String entry(File odt, String name) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(odt))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals(name)) {
                    // Reads the remainder of the current entry, which is exactly that entry's
                    // data.
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // Null when the document has no entry of that name.
        return null;
    }

    static ByteArrayInputStream stream() throws IOException {
        // A fresh stream over the default template, so each caller reads from the start.
        return new ByteArrayInputStream(bytes());
    }
}
