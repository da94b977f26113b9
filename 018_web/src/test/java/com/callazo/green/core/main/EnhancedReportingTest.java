/*
 * Starts the core on a free local port with an empty data directory and runs the first-time setup
 * over HTTP. It then writes a site, a static reports action with three instances and the report
 * definitions straight into the core database, and logs three audit records. Each test logs in as
 * the reporter through atReport, which moves the web session to one instance. It then either asks
 * the enhanced-reporting servlet for a document type through run, or calls the report runner with
 * a core session bound to that web session. pdfText and sheet turn PDF and spreadsheet-XML bytes
 * into text and rows to assert on. All tests share the one running app and the nodes written in
 * start.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CrossLoaderRunnable;
import com.callazo.green.common.CrossLoaderRunnableFactory;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.ui.UserSession;

import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The enhanced reports of a location, run through the report servlet after logging in: the audit
 * trail of a site and the system's audit trail, each as XHTML, PDF, Excel and CSV, over audit
 * records of the core. The report definitions (report nodes with a layout) and the action that
 * offers them at the site are put into the core's data here.
 */
class EnhancedReportingTest {
    /**
     * The location every report, record and action instance here hangs below.
     */
    private static final String SITE = "/trees/geographic/site";
    /**
     * Parent of the instances of the static reports action; an instance's name here is the value
     * of the i parameter in atReport.
     */
    private static final String REPORTS = "/defs/actions/sitereports/main/";
    /**
     * Chosen once in start and read by every Http built afterwards.
     */
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // The address and port go into system properties before CoreApp.start is called, and the
        // same port is used for every request below.
        port = Http.freePort();
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        // Deleting the data directory first means the startup form below acts as a first setup,
        // and the nodes and audit records are only those written here.
        CJFileUtils.delete(CJProductDirectories.getDataDir());
        CoreApp.start();
        // the first-time setup (see LoginPathTest), after which the login page is shown
        new Http(port).post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant",
                "dateFormat", "2", "timeFormat", "0", "userId", "installer", "password", LoginPathTest.encoded("inst-pass1"));
        // The site with one child, ahu1; its display name "AHU 1" is what the location cell of the
        // site's record ends with in the Excel and CSV output.
        CoreDatabaseServer.putNode(SITE, "");
        CoreDatabaseServer.putNode(SITE + "/~displayname", "Site");
        CoreDatabaseServer.putNode(SITE + "/~nodetype", "9");
        CoreDatabaseServer.putNode(SITE + "/ahu1", "");
        CoreDatabaseServer.putNode(SITE + "/ahu1/~displayname", "AHU 1");
        // the site's pages: one static action whose instances are the site's reports
        CoreDatabaseServer.putNode(SITE + "/action-set/~definition", "/defs/actionsets/site");
        // The action set's lvl5 entry "reports" is the a=reports of atReport, and "main" under the
        // action's definition is its c=main.
        CoreDatabaseServer.putNode("/defs/actionsets/site/lvl5/reports/~definition", "/defs/actions/sitereports");
        CoreDatabaseServer.putNode("/defs/actions/sitereports/~processtype", "static");
        CoreDatabaseServer.putNode("/defs/actions/sitereports/~displayname", "Reports");
        CoreDatabaseServer.putNode(REPORTS + "~nodetype", "44");
        CoreDatabaseServer.putNode(REPORTS + "~displayname", "Reports");
        report("audit", "Audit trail", "AuditLogLocationResolver", "allow-location");
        report("system", "System audit trail", "AuditLogSystemLocationResolver", "allow-system");
        // Only the audit report gets a location column, so its header has four columns (Date,
        // Operator, Location, Description) while the system report has three; the asserted order
        // follows the a_, b_, c_, d_ prefixes of the column keys.
        CoreDatabaseServer.putNode(SITE + "/reports/audit/layout/datasource/columns/c_location/formatter", "fullpath");
        CoreDatabaseServer.putNode(SITE + "/reports/audit/layout/datasource/columns/c_location/header", "Location");
        CoreDatabaseServer.putNode(SITE + "/reports/audit/layout/datasource/columns/c_location/fields/location/xpath", "string[@name='location']");
        // the system audit trail may also be run at a location of one's choice (ad hoc), e.g. to a file
        CoreDatabaseServer.putNode(SITE + "/reports/system/~adhoc", "true");
        CoreDatabaseServer.putNode(SITE + "/reports/system/facets", "");
        // An empty node under the site's reports, with no type or layout, yet given an instance
        // like the real reports; the servlet returns nothing for it and the listing leaves it out.
        CoreDatabaseServer.putNode(SITE + "/reports/notareport", "");
        instance("notareport", "Not a report");
        // the site's protocol mappings: its "lon" protocol maps a BACnet object of the network tree; an ad hoc report over them
        CoreDatabaseServer.putNode("/trees/network/dev1", "");
        CoreDatabaseServer.putNode("/trees/network/dev1/av1", "");
        CoreDatabaseServer.putNode(SITE + "/lon", "");
        CoreDatabaseServer.putNode(SITE + "/lon/~nodetype", "503");
        CoreDatabaseServer.putNode(SITE + "/lon/nv1", "");
        // nv1 targets av1, the node the third audit record is logged against, so the mapping
        // report is expected to show that record and not the one logged at ahu1.
        CoreDatabaseServer.putNode(SITE + "/lon/nv1/~target", "/trees/network/dev1/av1");
        // Unlike report(), this layout has a single description column and gets no instance, so it
        // is reached only through the runner, as an ad hoc report.
        String mapping = SITE + "/reports/mapping";
        CoreDatabaseServer.putNode(mapping, "");
        CoreDatabaseServer.putNode(mapping + "/~nodetype", "35");
        CoreDatabaseServer.putNode(mapping + "/~adhoc", "true");
        CoreDatabaseServer.putNode(mapping + "/facets", "");
        CoreDatabaseServer.putNode(mapping + "/layout/formatter", "com.callazo.green.web.reports.enhancedreporting.formatter.GroupedTreeFormatter");
        CoreDatabaseServer.putNode(mapping + "/layout/params/location_resolver", "ProtocolMappingLocationResoler");
        CoreDatabaseServer.putNode(mapping + "/layout/params/where/allow-location", "true");
        CoreDatabaseServer.putNode(mapping + "/layout/datasource/schema", "audit-record");
        CoreDatabaseServer.putNode(mapping + "/layout/datasource/columns/d_description/header", "Description");
        CoreDatabaseServer.putNode(mapping + "/layout/datasource/columns/d_description/fields/description/xpath", "string[@name='description']");

        // A core session to look up the nodes that the records are logged against.
        CoreDataSession session = CoreDataSession.open();
        // The operator whose credentials atReport logs in with; every test's web session belongs
        // to it.
        Operator reporter = Operator.addOperator("reporter", "Reporter", "reporter-pass1".toCharArray(), "*");
        // Three records: the reporter at ahu1 with detail "from 20 to 21", one with no operator
        // and no location, and the reporter at av1, which lies outside the site. The site's trail
        // is expected to show only the first, and the system trail the second.
        AuditLog.logComment(reporter, session.getExpectedNode(SITE + "/ahu1"), "setpoint changed", "from 20 to 21");
        AuditLog.logComment(null, null, "system started", "");
        AuditLog.logComment(reporter, session.getExpectedNode("/trees/network/dev1/av1"), "mapped object changed", "");
    }

    /** A report of the site over the audit records, and its instance in the site's reports action. */
    private static void report(String name, String title, String resolver, String filter) {
        // Both reports share this layout: grouped-tree formatter, a location resolver, one where
        // flag and the date, operator and description columns over the audit-record schema.
        String report = SITE + "/reports/" + name;
        CoreDatabaseServer.putNode(report, "");
        CoreDatabaseServer.putNode(report + "/~nodetype", "35");
        CoreDatabaseServer.putNode(report + "/~displayname", title);
        String layout = report + "/layout/";
        CoreDatabaseServer.putNode(layout + "formatter", "com.callazo.green.web.reports.enhancedreporting.formatter.GroupedTreeFormatter");
        CoreDatabaseServer.putNode(layout + "params/location_resolver", resolver);
        // The flag differs per report: allow-location for the site's trail and allow-system for
        // the system trail. The no-data test adds a further where/operator-name entry beside it.
        CoreDatabaseServer.putNode(layout + "params/where/" + filter, "true");
        CoreDatabaseServer.putNode(layout + "datasource/schema", "audit-record");
        String columns = layout + "datasource/columns/";
        CoreDatabaseServer.putNode(columns + "a_date/header", "Date");
        CoreDatabaseServer.putNode(columns + "a_date/formatter", "datetime");
        CoreDatabaseServer.putNode(columns + "a_date/fields/date/xpath", "datetime[@name='date']");
        CoreDatabaseServer.putNode(columns + "b_operator/header", "Operator");
        CoreDatabaseServer.putNode(columns + "b_operator/fields/operator/xpath", "string[@name='operator-name']");
        CoreDatabaseServer.putNode(columns + "d_description/header", "Description");
        // The descriptionDetail formatter joins two fields. For the site's record it gives
        // "setpoint changed from 20 to 21" in the CSV: description, a space, then detail.
        CoreDatabaseServer.putNode(columns + "d_description/formatter", "descriptionDetail");
        CoreDatabaseServer.putNode(columns + "d_description/fields/description/xpath", "string[@name='description']");
        CoreDatabaseServer.putNode(columns + "d_description/fields/detail/xpath", "string[@name='detail']");
        instance(name, title);
    }

    /** The instance of the site's reports action that shows the node of the name below the site's reports. */
    private static void instance(String name, String title) {
        // The same name keys both the instance under REPORTS and the report node under the site's
        // reports, which ~location points to; the view page is the enhanced report page.
        CoreDatabaseServer.putNode(REPORTS + name + "/~nodetype", "49");
        CoreDatabaseServer.putNode(REPORTS + name + "/~displayname", title);
        CoreDatabaseServer.putNode(REPORTS + name + "/~location", SITE + "/reports/" + name);
        CoreDatabaseServer.putNode(REPORTS + name + "/view", "/_common/lvl5/reports/enhanced_report.jsp");
        CoreDatabaseServer.putNode(REPORTS + name + "/view/~nodetype", "45");
    }

    @AfterAll
    static void stop() {
        // Runs once after every test; all tests use the app started in start.
        CoreApp.stop();
    }

    /** Logs in and moves the session to the report (the instance of the site's reports action); the browser and the session's id. */
    private static Object[] atReport(String instance) throws Exception {
        Http http = new Http(port);
        // The index is fetched before the login post. The login answers with a redirect whose
        // Location header carries the web session number wbs.
        http.get("/~index");
        HttpResponse<String> login = http.post("/?language=en", "name", "reporter", "pass", LoginPathTest.encoded("reporter-pass1"), "touchscr", "false");
        // orElseThrow fails the test here if the login gave no redirect, for example after a wrong
        // password.
        String main = login.headers().firstValue("Location").orElseThrow();
        Matcher m = Pattern.compile("wbs=(\\d+)").matcher(main);
        assertTrue(m.find(), main);
        // Follows the redirect from its /_common part on, dropping scheme and host, so the request
        // goes through the same Http base.
        http.get(main.substring(main.indexOf("/_common")));
        // Moving to the instance here is what the servlet reads afterwards; the later calls pass
        // only wbs, not the report's path.
        http.get("/~abspath" + SITE + "?wbs=" + m.group(1) + "&a=reports&c=main&i=" + instance);
        // Index 0 is the Http and index 1 the wbs as a string; run and the runner tests cast them
        // back.
        return new Object[] {http, m.group(1)};
    }

    private static byte[] run(Object[] session, String type) throws Exception {
        Http http = (Http) session[0];
        // Sent through the Http's client with a byte-array handler, since PDF and Excel bodies are
        // binary, and with the same browser User-Agent header.
        HttpResponse<byte[]> response = http.client.send(HttpRequest.newBuilder(URI.create(http.base
                + "/_common/servlet/lvl5/enhancedreporting?wbs=" + session[1] + "&type=" + type)).header("User-Agent", Http.BROWSER).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Status 200 is expected even for a refused request: the rtf type and the instance with no
        // report both give 200 with an empty body.
        assertEquals(200, response.statusCode());
        return response.body();
    }

    /** The content of the PDF's first page (its text shows as written, in the standard fonts). */
    private static String pdfText(byte[] pdf) throws Exception {
        // ISO-8859-1 maps each byte to one char. A string drawn in one piece shows between
        // parentheses, which is why later assertions look for "(Page 1 of)".
        return new String(new PdfReader(pdf).getPageContent(1), StandardCharsets.ISO_8859_1);
    }

    private static List<List<String>> sheet(byte[] workbook) throws Exception {
        // The workbook is spreadsheet XML. Only the first Worksheet's Table is read, each Row
        // becoming the Data texts of its Cells; jdom gives null for a Cell without Data.
        Namespace ss = Namespace.getNamespace("urn:schemas-microsoft-com:office:spreadsheet");
        Element table = new SAXBuilder().build(new ByteArrayInputStream(workbook)).getRootElement()
                .getChild("Worksheet", ss).getChild("Table", ss);
        List<List<String>> rows = new ArrayList<List<String>>();
        for (Object row : table.getChildren("Row", ss)) {
            List<String> cells = new ArrayList<String>();
            for (Object cell : ((Element) row).getChildren("Cell", ss))
                cells.add(((Element) cell).getChildText("Data", ss));
            rows.add(cells);
        }
        return rows;
    }

    @Test
    void theSitesAuditTrailAsXhtmlPdfExcelAndCsv() throws Exception {
        Object[] http = atReport("audit");
        String xhtml = new String(run(http, "xhtml"), StandardCharsets.UTF_8);
        assertTrue(xhtml.contains("Audit trail") && xhtml.contains("setpoint changed") && xhtml.contains("from 20 to 21"), xhtml);
        // The record with no location is kept out of the site's trail.
        assertFalse(xhtml.contains("system started"), xhtml);

        String text = pdfText(run(http, "pdf"));
        assertTrue(text.contains("setpoint changed") && text.contains("reporter"), text);

        // Row 0 holds the title. The header row is found anywhere, and the last row is the single
        // site record, whose cells are date, operator, location and description.
        List<List<String>> rows = sheet(run(http, "excel"));
        assertEquals("Audit trail", rows.get(0).get(0));
        assertTrue(rows.contains(List.of("Date", "Operator", "Location", "Description")), rows.toString());
        List<String> record = rows.get(rows.size() - 1);
        assertEquals("reporter", record.get(1));
        assertTrue(record.get(2).endsWith("AHU 1"), record.toString());
        assertTrue(record.get(3).contains("setpoint changed"), record.toString());

        // Lines are split on CRLF. The length 2 means the header plus one record, so the av1
        // record and the system record are both excluded.
        String[] csv = new String(run(http, "csv"), StandardCharsets.UTF_8).split("\r\n");
        assertEquals("Date,Operator,Location,Description", csv[0]);
        assertEquals(2, csv.length);
        // the date in the system's formats (day/month/year, 24-hour), as the report's header shows its run date
        assertTrue(csv[1].matches(java.time.format.DateTimeFormatter.ofPattern("d/M/yyyy").format(java.time.LocalDate.now()) + " \\d\\d:\\d\\d:\\d\\d,reporter,.*AHU 1,setpoint changed from 20 to 21"), csv[1]);
        // a kind of document the servlet does not make gives nothing
        assertEquals(0, run(http, "rtf").length);
    }

    @Test
    void theSystemAuditTrailAsXhtmlPdfExcelAndCsv() throws Exception {
        Object[] http = atReport("system");
        String xhtml = new String(run(http, "xhtml"), StandardCharsets.UTF_8);
        assertTrue(xhtml.contains("System audit trail") && xhtml.contains("system started"), xhtml);
        // The site's record has a location and is kept out of the system trail.
        assertFalse(xhtml.contains("setpoint changed"), xhtml);
        String text = pdfText(run(http, "pdf"));
        assertTrue(text.contains("system started"), text);
        List<List<String>> rows = sheet(run(http, "excel"));
        // the system's records: the start, and the logins of the web UI
        assertTrue(rows.contains(List.of(rows.get(rows.size() - 1).get(0), "reporter", "Web Login from addr=127.0.0.1")), rows.toString());
        // The system record shows as a three-cell row, since this report has no location column.
        assertTrue(rows.stream().anyMatch(row -> row.size() == 3 && row.get(2).equals("system started")), rows.toString());
        String csv = new String(run(http, "csv"), StandardCharsets.UTF_8);
        // ",,system started" is the date, an empty operator for the record logged with none, then
        // the description.
        assertTrue(csv.startsWith("Date,Operator,Description\r\n") && csv.contains(",,system started"), csv);
    }

    @Test
    void theRunnerByNameWritesTheReportToAFileAsMimeHtmlPdfAndCsv() throws Exception {
        // The runner's factory is loaded by name through reflection, and createInstance gives the
        // runner itself.
        CrossLoaderRunnable runner = ((CrossLoaderRunnableFactory) Class.forName(
                "com.callazo.green.web.reports.enhancedreporting.ReportRunner$ReportRunnerFactory").getDeclaredConstructor().newInstance()).createInstance();
        // the session of a logged-in user runs it
        CoreDataSession session = CoreDataSession.open(UserSession.findSession(Integer.parseInt((String) atReport("system")[1])));
        File dir = Files.createTempDirectory("reportrunner").toFile();
        try {
            // Each pass writes one file whose extension is also the format argument: mht, pdf and
            // csv.
            for (String ext : new String[] {"mht", "pdf", "csv"})
                runner.run(session.getExpectedNode(SITE), session.getExpectedNode(SITE + "/reports/system"), new File(dir, "report." + ext), ext);
            // the page is quoted-printable: its lines are broken with "=" at the end
            String mht = Files.readString(new File(dir, "report.mht").toPath(), StandardCharsets.ISO_8859_1).replaceAll("=\r?\n", "");
            assertTrue(mht.contains("multipart/related") && mht.contains("system started"), mht);
            assertTrue(pdfText(Files.readAllBytes(new File(dir, "report.pdf").toPath())).contains("system started"));
            assertTrue(Files.readString(new File(dir, "report.csv").toPath()).contains(",system started"));
            // a report that is not ad hoc and no instance of a definition is refused, its earlier file gone
            assertThrows(CJException.class, () -> runner.run(session.getExpectedNode(SITE),
                    session.getExpectedNode(SITE + "/reports/audit"), new File(dir, "report.csv"), "csv"));
            // The earlier report.csv written by the loop is deleted by the refused run, not left
            // in place.
            assertFalse(new File(dir, "report.csv").exists());
        } finally {
            session.close();
            CJFileUtils.delete(dir);
        }
    }

    @Test
    void theProtocolMappingReportShowsTheRecordsOfTheMappedObjectsOnly() throws Exception {
        CrossLoaderRunnable runner = ((CrossLoaderRunnableFactory) Class.forName(
                "com.callazo.green.web.reports.enhancedreporting.ReportRunner$ReportRunnerFactory").getDeclaredConstructor().newInstance()).createInstance();
        CoreDataSession session = CoreDataSession.open(UserSession.findSession(Integer.parseInt((String) atReport("system")[1])));
        File csv = Files.createTempFile("mapping", ".csv").toFile();
        try {
            // Runs the ad hoc mapping report at the site; it has no instance, which its ~adhoc
            // flag allows.
            runner.run(session.getExpectedNode(SITE), session.getExpectedNode(SITE + "/reports/mapping"), csv, "csv");
            String rows = Files.readString(csv.toPath());
            assertTrue(rows.contains("mapped object changed"), rows);
            assertFalse(rows.contains("setpoint changed"), rows);
        } finally {
            session.close();
            csv.delete();
        }
    }

    @Test
    void aPageListsTheReportsOfTheSessionsActionAtItsLocation() throws Exception {
        // Gives the system report a category with a display name. These nodes are not removed
        // afterwards.
        CoreDatabaseServer.putNode(SITE + "/reports/system/category", "audits");
        CoreDatabaseServer.putNode("/defs/#reportCategories/audits/~displayname", "Audits");
        // Writes a test JSP into the web root that binds the data source id reportdefs to the
        // report-definitions-at-location class for the site.
        Files.writeString(new File(CJProductDirectories.getWebrootDir(), "_common/lvl5/reportdefs_test.jsp").toPath(),
                "<%@ taglib uri=\"/WEB-INF/green.tld\" prefix=\"g\" %><%@ include file=\"/_common/lvl5/includes/binders.jsp\" %>\n"
                + "<g:xml datasourceid=\"reportdefs\" primname=\"" + SITE + "\" datasourceclass=\""
                + "com.callazo.green.web.reports.enhancedreporting.maintenance.datasource.ReportDefsAtLocationDatasource\"></g:xml>\n");
        Object[] session = atReport("audit");
        Http http = (Http) session[0];
        // The page is requested first, then the cjxml servlet is asked for that data source by its
        // id under the same wbs.
        assertEquals(200, http.get("/_common/lvl5/reportdefs_test.jsp?wbs=" + session[1]).statusCode());
        String listed = http.get("/_common/servlet/lvl5/cjxml?wbs=" + session[1] + "&id=reportdefs").body();
        // the reports action's instances that show a report, with their categories; the one that shows no report is left out
        assertTrue(listed.contains("Audit trail") && listed.contains(">audit<"), listed);
        assertTrue(listed.contains("System audit trail") && listed.contains(">system<") && listed.contains(">Audits<") && listed.contains(">audits<"), listed);
        // The notareport instance must not be listed, since its target holds no report.
        assertFalse(listed.contains("notareport") || listed.contains("id2"), listed);
    }

    @Test
    void theHeaderThePdfFooterAndAReportWithNoDataReadAsWords() throws Exception {
        // the site's audit trail narrowed to an operator who has no records
        String where = SITE + "/reports/audit/layout/params/where/operator-name";
        // An operator name with no records narrows the site's trail to nothing; the finally block
        // removes it so other tests see the full trail.
        CoreDatabaseServer.putNode(where, "nobody");
        try {
            Object[] http = atReport("audit");
            String xhtml = new String(run(http, "xhtml"), StandardCharsets.UTF_8);
            assertTrue(xhtml.contains("Run date: ") && xhtml.contains("There is no data for this report."), xhtml);
            String text = pdfText(run(http, "pdf"));
            // Both strings appear in parentheses in the content stream, meaning each was drawn as
            // one piece.
            assertTrue(text.contains("(Page 1 of)") && text.contains("(There is no data for this report.)"), text);
        } finally {
            CoreDatabaseServer.removeNode(where);
        }
    }

    @Test
    void aLayoutTriedOnSavedResultsShowsThemWithTheCountLimit() throws Exception {
        // the results and meta information that "report core" writes for a query with max-count="4", named by the layout
        File dir = Files.createTempDirectory("testdata").toFile();
        File results = new File(dir, "results.xml");
        File meta = new File(dir, "meta.xml");
        Files.writeString(results.toPath(), "<result-list>" + ("<audit-record><string name='operator-name'>saver</string>"
                + "<string name='description'>saved record</string></audit-record>").repeat(4) + "</result-list>");
        // The meta file marks max-count-reached as 4, matching the four records written above.
        Files.writeString(meta.toPath(), "<meta-info><tree rn='geographic' max-depth='1'/><max-count-reached>4</max-count-reached></meta-info>");
        String layout = SITE + "/reports/system/layout/";
        // The layout's testdata and metadata entries point at the saved files, so the system
        // report shows them in place of live query results.
        CoreDatabaseServer.putNode(layout + "testdata", results.getPath());
        CoreDatabaseServer.putNode(layout + "metadata", meta.getPath());
        try {
            Object[] http = atReport("system");
            String xhtml = new String(run(http, "xhtml"), StandardCharsets.UTF_8);
            // Splitting with limit -1 keeps trailing empty parts, so n occurrences give n + 1
            // parts: four "saved record"s give 5, minus one is 4.
            assertEquals(4, xhtml.split("saved record", -1).length - 1, xhtml);
            assertTrue(xhtml.contains("System audit trail") && xhtml.contains("The report stopped at its maximum of 4 records"), xhtml);
            String text = pdfText(run(http, "pdf"));
            assertTrue(text.contains("(saved record)") && text.contains("maximum of 4 records"), text);
        } finally {
            CoreDatabaseServer.removeNode(layout + "testdata");
            CoreDatabaseServer.removeNode(layout + "metadata");
            CJFileUtils.delete(dir);
        }
    }

    @Test
    void aLocationThatIsNoReportIsRefused() throws Exception {
        Object[] http = atReport("notareport");
        // An instance whose target is no report yields an empty body.
        assertEquals(0, run(http, "xhtml").length);
    }

    @Test
    void theTestDriverTurnsCachedXhtmlIntoAPdf() throws Exception {
        File dir = Files.createTempDirectory("reportdriver").toFile();
        // A one-column table in a file named xhtmlTestdat.xhtml, the name the driver is expected
        // to read from its working directory.
        Files.writeString(new File(dir, "xhtmlTestdat.xhtml").toPath(), "<html><body><table cols='1'><colgroup><col style='width:1in;'/>"
                + "</colgroup><tr><td><div>row one</div></td></tr></table></body></html>");
        // Runs the test driver in a separate JVM on the same class path with the argument testsax
        // and the temp directory as working directory, so relative file names resolve there.
        Process driver = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "com.callazo.green.web.reports.enhancedreporting.ReportTestDriver", "testsax")
                .directory(dir).inheritIO().start();
        // Exit code 0 and an xhtmlTestdat.pdf beside the input, containing the cell text, are what
        // the driver is expected to produce.
        assertEquals(0, driver.waitFor());
        assertTrue(pdfText(Files.readAllBytes(new File(dir, "xhtmlTestdat.pdf").toPath())).contains("row one"));
        CJFileUtils.delete(dir);
    }
}
