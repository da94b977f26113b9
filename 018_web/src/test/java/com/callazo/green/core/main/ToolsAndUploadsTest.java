/*
 * Runs the web UI's tools end to end against one server, started on fresh data before any test
 * runs. The setup posts the first-time form, logs the administrator in and keeps the returned wbs,
 * which every later request carries. Uploads are sent as hand-built multipart bodies, either as
 * ISO-8859-1 text or as raw zip bytes for add-ons. Answers are checked by cutting marked pieces
 * out of the returned HTML. Page realms are reached by posting XML message bundles to the msg
 * servlet. Tests write nodes directly through CoreDatabaseServer and read them back to see what a
 * page changed.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.EquipmentImportHelper;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.web.tools.webapp.WebappBean;
import com.callazo.green.web.tools.webapp.WebserverProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The web UI's tools and uploads on a started server, logged in as the
 * administrator: a system file uploaded and seen in the file browser (and the confirmation a
 * replacement needs, and a wrong kind refused), a system document downloaded, a log directory viewed,
 * an ERL exported (and read back as an ERL import reads it), the licence upload refused, add-ons uploaded (one started, one refused for its licence), the web
 * trace switched on and read, a value copied to the equipment of the same definition, a view
 * assigned to a piece of equipment through its page's data set, a clipping imported through the
 * import clipping wizard (and a file that is no clipping refused with its message).
 */
class ToolsAndUploadsTest {
    /**
     * Free port chosen once for the whole class; the server started in start listens on it until
     * stop.
     */
    private static int port;
    /**
     * Client bound to that port; the raw senders below use its client and base directly so that
     * they can set their own headers and body handlers.
     */
    private static Http http;
    /**
     * Location token from the administrator's login; every request adds it as the wbs parameter.
     */
    private static String wbs;

    @BeforeAll
    static void start() throws Exception {
        port = Http.freePort();
        // With the calibration directory deleted, no file left by an earlier run meets an upload
        // here, so the first upload of a name is answered as new rather than with a confirmation.
        CJFileUtils.delete(CJFileType.calibration.getHelper().getDirectory());
        // Starts the core on new data and returns the password it printed for the administrator,
        // which the login below needs.
        String printedPassword = LoginPathTest.startOnNewData(port);
        http = new Http(port);
        // the first-time setup, then the administrator's login
        http.post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant", "dateFormat", "2",
                "timeFormat", "0", "userId", "installer", "password", LoginPathTest.encoded("inst-pass1"));
        // The wbs returned here is kept in the static field that all tests share.
        wbs = http.login("administrator", printedPassword);
        // the upload form binds the session to its location, as the pages of the location do
        String form = http.get("/_common/lvl5/util/uploadfile.jsp?wbs=" + wbs + "&filetype=calibration").body();
        // The rendered file field shows that the page accepted the wbs before any test posts to
        // the upload servlet.
        assertTrue(form.contains("name=\"file\""), form);
    }

    /**
     * Runs once, after the last test; nothing resets the server between tests, so nodes written by
     * one test stay for the rest.
     */
    @AfterAll
    static void stop() {
        CoreApp.stop();
    }

    /** Posts a multipart form: the fields, then the file (field "file"). */
    private static HttpResponse<byte[]> upload(String path, Map<String, String> fields, String fileName, String content) throws Exception {
        // nanoTime gives a boundary that differs from call to call; the fields and content must
        // not contain it, since nothing escapes it.
        String boundary = "----b" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        // Each field becomes its own part: the boundary line, a Content-Disposition naming the
        // field, a blank line, then the value and CRLF.
        for (Map.Entry<String, String> field : fields.entrySet())
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field.getKey())
                    .append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
        // The file part comes last, followed by the closing boundary with its two trailing dashes.
        // For fields {wbs=w} and a.csv, the body is --B, the wbs part, --B, the file part, then
        // --B--.
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(content).append("\r\n--").append(boundary).append("--\r\n");
        // ISO-8859-1 turns each char from 0 to 255 into one byte, so content read as ISO-8859-1
        // goes out byte for byte; the answer is kept as bytes so that callers choose how to decode
        // it.
        return http.client.send(HttpRequest.newBuilder(URI.create(http.base + path)).header("User-Agent", Http.BROWSER)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.ISO_8859_1)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Posts a file of the given kind together with the session's wbs and returns the answer page
     * as UTF-8; any status other than 200 fails the calling test at once.
     */
    private static String uploadSystemFile(String type, String fileName, String content) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("wbs", wbs);
        fields.put("fileType", type);
        HttpResponse<byte[]> answer = upload("/_common/servlet/lvl5/uploadfile", fields, fileName, content);
        assertEquals(200, answer.statusCode());
        return new String(answer.body(), StandardCharsets.UTF_8);
    }

    /**
     * Returns the text after the first start and before the next end. A missing start fails the
     * test and shows the text; a missing end makes indexOf return -1, so substring throws. For
     * example, <div id="file">/a/b.csv</div> with the file div markers gives /a/b.csv.
     */
    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        assertTrue(from >= 0, text);
        from += start.length();
        return text.substring(from, text.indexOf(end, from));
    }

    /**
     * The done answer holds the saved file's path, and reading that path back proves that the
     * content reached the disk unchanged.
     */
    @Test
    void anUploadedSystemFileIsSavedWhereTheAnswerSays() throws Exception {
        String answer = uploadSystemFile("calibration", "sensor1.csv", "0,0.5\n10,10.25\n");
        assertTrue(answer.contains("class=\"done\""), answer);
        String path = between(answer, "<div id=\"file\">", "</div>");
        assertTrue(path.endsWith("sensor1.csv"), path);
        assertEquals("0,0.5\n10,10.25\n", Files.readString(new File(path).toPath()));
    }

    /**
     * Runs once for a calibration csv and once for an archive zip; in both cases the content is
     * plain text, whatever the name says.
     */
    @ParameterizedTest
    @CsvSource({"calibration, sensor2.csv", "archive, backup2.zip"})
    void replacingAFileWaitsForTheConfirmationThenReplacesIt(String kind, String name) throws Exception {
        uploadSystemFile(kind, name, "old\n");
        // The second upload of the same name is held back: the answer asks for confirmation
        // instead of overwriting the first file.
        String answer = uploadSystemFile(kind, name, "new\n");
        assertTrue(answer.contains("class=\"confirm\""), answer);
        // The link arrives HTML-escaped, so &amp; is turned back into & before the link is
        // requested.
        String confirm = between(answer, "<a id=\"confirm\" href=\"", "\"").replace("&amp;", "&");
        String done = http.get(confirm).body();
        assertTrue(done.contains("class=\"done\""), done);
        String path = between(done, "<div id=\"file\">", "</div>");
        // The file holds the new content only once the confirm link has been followed.
        assertEquals("new\n", Files.readString(new File(path).toPath()));
        // Deleting the file means a later upload of this name is treated as new again.
        Files.delete(new File(path).toPath());
    }

    @Test
    void aFileOfAnotherKindIsRefused() throws Exception {
        // The calibration kind refuses a .txt name; only the name differs from the accepted csv
        // upload.
        String answer = uploadSystemFile("calibration", "notes.txt", "x");
        assertTrue(answer.contains("class=\"error\""), answer);
        // a kind of file that does not exist: the upload page tells so
        answer = uploadSystemFile("1", "notes.csv", "x");
        // The unknown kind 1 is named inside the error text.
        assertTrue(answer.contains("class=\"error\">Unknown file type 1<"), answer);
    }

    @Test
    void anUploadedLibraryIsAnsweredByTheLibraryPage() throws Exception {
        // The library kind takes a .library name; the saved file is then deleted through the path
        // the answer gives.
        String answer = uploadSystemFile("library", "test.library", "library");
        assertTrue(answer.contains("class=\"done\""), answer);
        Files.delete(new File(between(answer, "<div id=\"file\">", "</div>")).toPath());
    }

    @Test
    void aSystemUpdateIsShownToConfirmThenCancelledOrApplied() throws Exception {
        // Archives.zip takes alternating entry names and contents: a manifest plus one file under
        // testupdate.
        File zip = Archives.zip(new File(Files.createTempDirectory("update").toFile(), "test.update"),
                "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n", "testupdate/readme.txt", "patched");
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("wbs", wbs);
        fields.put("updateType", "update");
        // The updates directory keeps a record named after the update with .applied appended; the
        // finally block removes it together with the unpacked files.
        File record = new File(UpdateManagerFactory.getSingletonInstance().getUpdatesDir(), zip.getName() + ".applied");
        try {
            // The same update is uploaded twice: the first details page is cancelled and the
            // second is applied, and the unpacked file is checked only after the apply.
            for (String link : new String[]{"cancel", "apply"}) {
                // The zip is read as ISO-8859-1 so that upload sends its bytes back unchanged.
                String details = new String(upload("/_common/servlet/lvl5/uploadupdate", fields, zip.getName(),
                        Files.readString(zip.toPath(), StandardCharsets.ISO_8859_1)).body(), StandardCharsets.UTF_8);
                assertTrue(details.contains("test.update</div>"), details);
                String answer = http.get(between(details, "<a id=\"" + link + "\" href=\"", "\"").replace("&amp;", "&")).body();
                // Each link's page names its own outcome: the apply page gives the success key and
                // the cancel page gives the cancel key.
                assertTrue(answer.contains(link.equals("apply") ? "UPDATE_USER_FILE_SUCCESS" : "UPDATE_WEBCTRL_CANCEL"), answer);
            }
            // The applied update unpacked its readme under the base directory.
            assertEquals("patched", Files.readString(new File(CJProductDirectories.getBaseDir(), "testupdate/readme.txt").toPath()));
        } finally {
            // Runs even when an assertion fails, so the temporary zip, the testupdate directory
            // and the record do not outlast the test.
            CJFileUtils.delete(zip.getParentFile());
            CJFileUtils.delete(new File(CJProductDirectories.getBaseDir(), "testupdate"));
            record.delete();
        }
    }

    @Test
    void theFileBrowserServesNothingOutsideTheBaseDirectory() throws Exception {
        // Created in the default temporary directory, with content that the answer must not show.
        File outside = File.createTempFile("outside", ".txt");
        try {
            Files.writeString(outside.toPath(), "secret");
            // The absolute path goes into the query unchanged.
            assertFalse(http.get("/_common/servlet/lvl5/filebrowser?wbs=" + wbs + "&filename=" + outside.getAbsolutePath()).body().contains("secret"));
            // The refusal is queued for the error manager of the views realm and read back by
            // polling it.
            String polled = message("views", "errormanager", "<POLL/>");
            // outside developer mode the file browser is refused whatever the file
            assertTrue(polled.contains("Current privileges do not allow access to this feature."), polled);
        } finally {
            outside.delete();
        }
    }

    @Test
    void theLocationsDocumentIsFoundAndTheSystemArchiveDownloaded() throws Exception {
        // The dbid of the geographic tree's root selects the location whose documents are
        // requested.
        long dbid;
        try (CoreDataSession cs = CoreDataSession.open()) {
            dbid = cs.getNode("/trees/geographic").getDbid();
        }
        // The file is named after the location's node, and the typed download below redirects to
        // that name.
        uploadSystemFile("calibration", "geographic.csv", "1,2\n");
        // Given a type and a location, the servlet answers with a redirect that names the
        // document's type and path instead of sending its content.
        HttpResponse<String> typed = http.get("/_common/servlet/lvl5/downloadsystemdocuments?wbs=" + wbs + "&filetype=calibration&newdbid=" + dbid);
        assertEquals(302, typed.statusCode(), typed.body());
        assertTrue(typed.headers().firstValue("Location").orElseThrow().contains("type=calibration&path=geographic.csv"));
        HttpResponse<byte[]> zip = http.client.send(HttpRequest.newBuilder(URI.create(http.base + "/_common/servlet/lvl5/downloadsystemdocuments?wbs=" + wbs
                + "&type=archive&path=system.zip")).header("User-Agent", Http.BROWSER).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        String table = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            // Walks the entries until getNextEntry returns null; if the calibration table is
            // missing, table stays null and the check below fails.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals("calibration/geographic.csv"))
                    table = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertEquals("1,2\n", table);
    }

    /** The zip viewlog answers for the path. */
    private static ZipInputStream viewlog(String path) throws Exception {
        // Reads the whole answer into memory and wraps it as a zip; the path is relative to the
        // logs directory.
        return new ZipInputStream(new ByteArrayInputStream(http.client.send(HttpRequest.newBuilder(URI.create(http.base
                + "/_common/servlet/lvl5/viewlog?wbs=" + wbs + "&path=" + path)).header("User-Agent", Http.BROWSER).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body()));
    }

    @Test
    void aLogDirectoryIsViewedAsAZipWithDosLineEnds() throws Exception {
        // viewlog takes a directory under the logs directory as its path.
        File dir = new File(CJProduct.getLogsDir(), "testlog");
        dir.mkdirs();
        Files.writeString(new File(dir, "events.txt").toPath(), "one\ntwo\n");
        try (ZipInputStream in = viewlog("testlog")) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("events.txt", entry.getName());
            // Each lone line feed comes out as CRLF: one\ntwo\n becomes one\r\ntwo\r\n.
            assertEquals("one\r\ntwo\r\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // the server's fault log is one such directory
        String fault = "test fault " + System.nanoTime();
        // The nanoTime suffix makes the line unique, so the log is shown to hold this call's fault
        // and not an older one.
        CJProduct.logFault(fault);
        try (ZipInputStream in = viewlog("faults")) {
            assertEquals("faults.log", in.getNextEntry().getName());
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(fault));
        }
    }

    @Test
    void aLogWithLoneCarriageReturnsGetsALineFeedAfterEach() throws Exception {
        File dir = new File(CJProduct.getLogsDir(), "testcrlog");
        dir.mkdirs();
        // Three carriage returns with no line feed after any of them, two of them next to each
        // other.
        Files.writeString(new File(dir, "events.txt").toPath(), "one\r\rtwo\r");
        try (ZipInputStream in = viewlog("testcrlog")) {
            assertEquals("events.txt", in.getNextEntry().getName());
            // Each lone CR gets an LF: one\r\rtwo\r becomes one\r\n\r\ntwo\r\n, so the empty line
            // between the first two CRs is kept.
            assertEquals("one\r\n\r\ntwo\r\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void anUploadedLicenceIsRefusedAndTheLicenceStays() throws Exception {
        // Whether the licence existed beforehand is recorded, so the check afterwards compares
        // with that state and not with a fixed answer.
        File license = new File(CJProduct.getPropertiesDir(), "license.properties");
        boolean had = license.exists();
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("wbs", wbs);
        String page = new String(upload("/_common/servlet/lvl5/license", fields, "license.properties", "product=all\n").body(), StandardCharsets.UTF_8);
        assertTrue(page.contains("This is not a valid licence file: \"license.properties\""), page);
        assertTrue(page.contains("The licence was not changed."), page);
        // The refused upload neither creates nor removes the licence file.
        assertEquals(had, license.exists());
    }

    @Test
    void theWebTraceShowsTheLinesOfAClassSwitchedOn() throws Exception {
        assertEquals(200, http.get("/_common/lvl5/debug/tracefilter.jsp?wbs=" + wbs).statusCode());
        // A class name that cannot be found comes back in the redirect as the error parameter.
        HttpResponse<String> unknown = http.post("/_common/servlet/lvl5/webtrace?wbs=" + wbs, "className", "NoSuchClass", "radio", "general", "scroll", "0");
        assertTrue(unknown.headers().firstValue("Location").orElse("").contains("error=NoSuchClass"));
        HttpResponse<String> set = http.post("/_common/servlet/lvl5/webtrace?wbs=" + wbs, "className", "com.callazo.green.web.servlets.lvl5.UploadServlet", "radio", "general", "scroll", "0");
        assertFalse(set.headers().firstValue("Location").orElse("").contains("error="), set.headers().toString());
        // The upload makes the traced servlet write lines, among them the file type it received.
        uploadSystemFile("calibration", "sensor3.csv", "3\n");
        String lines = http.get("/_common/servlet/lvl5/webtrace?wbs=" + wbs).body();
        // The trace answer is a script array of line objects, and each object names its source
        // class.
        assertTrue(lines.startsWith("[") && lines.contains("source:'UploadServlet'") && lines.contains("fileType = calibration"), lines);
        http.get("/_common/servlet/lvl5/webtrace?wbs=" + wbs + "&close=true");
    }

    /**
     * Unlike upload, the zip bytes are written raw into a byte stream, so the archive goes out
     * exactly as built; this file part has no Content-Type. The temporary directory is deleted
     * once its bytes have been read.
     */
    private static String uploadAddOn(String fileName, String... namesAndContents) throws Exception {
        File file = Archives.zip(new File(Files.createTempDirectory("addon").toFile(), fileName), namesAndContents);
        String boundary = "----b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"wbs\"\r\n\r\n" + wbs + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(Files.readAllBytes(file.toPath()));
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        CJFileUtils.delete(file.getParentFile());
        return http.client.send(HttpRequest.newBuilder(URI.create(http.base + "/_common/servlet/lvl5/uploadwar")).header("User-Agent", Http.BROWSER)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Finds the add-on by name among the web server's available web apps, with its state and
     * startup error; orElseThrow fails the test if it is not listed.
     */
    private static WebappBean listed(String name) {
        return new WebserverProxy().getAvailableWebapps(false).stream().filter(b -> b.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void anUploadedAddOnIsDeployedAndOneNeedingALicenceIsRefused() throws Exception {
        // A descriptor with null as its licence name; the webapp directory of the add-on is then
        // served under the add-on's base name.
        String answer = uploadAddOn("testplain.addon", "extension.xml", Archives.descriptor("Test plain", null), "webapp/index.html", "plain add-on");
        // The answer is a script for the parent frame that refreshes the list and raises no alert.
        assertTrue(answer.contains("parent.listAllCommand();") && !answer.contains("alert("), answer);
        assertEquals("plain add-on", http.get("/testplain/index.html").body());
        assertEquals("Running", listed("testplain").getState());

        // The same kind of add-on, but naming the licence testmetered: it is listed yet not
        // started, its page gives 404 and its startup error names the licence.
        uploadAddOn("testmetered.addon", "extension.xml", Archives.descriptor("Test metered", "testmetered"), "webapp/index.html", "metered");
        assertEquals(404, http.get("/testmetered/index.html").statusCode());
        assertEquals("Not authorized to use license testmetered", listed("testmetered").getStartupErrorMessage());
        // an add-on licence of no issuer the server knows is refused
        assertTrue(uploadAddOn("testmetered.license", "license.type", "addon").contains("alert('Invalid or corrupt license file')"));
    }

    @Test
    void anExportedErlIsTheDocumentAnErlImportReadsBack() throws Exception {
        CoreDatabaseServer.putNode("/trees/geographic/erlahu", "");
        CoreDatabaseServer.putNode("/trees/geographic/erlahu/sat", "55.5");
        CoreDatabaseServer.putNode("/trees/geographic/erlahu/mode", "2");
        long dbid;
        try (CoreDataSession cs = CoreDataSession.open()) {
            dbid = cs.getNode("/trees/geographic/erlahu").getDbid();
        }
        // The export is requested by the equipment's dbid and comes back as a download named after
        // the node.
        HttpResponse<String> erl = http.get("/_common/servlet/lvl5/erlexport?wbs=" + wbs + "&newdbid=" + dbid);
        assertEquals(200, erl.statusCode());
        assertTrue(erl.headers().firstValue("Content-Disposition").orElse("").contains("erlahu.erl"));
        assertTrue(erl.body().contains("<node name=\"sat\" value=\"55.5\""), erl.body());
        // The value changes after the export, so the import below has to restore what the ERL
        // holds.
        CoreDatabaseServer.putNode("/trees/geographic/erlahu/sat", "70");
        try (CoreDataSession cs = CoreDataSession.open()) {
            CoreNode ahu = cs.getNode("/trees/geographic/erlahu");
            // The exported text is parsed with JDOM's SAXBuilder and applied to the same node.
            EquipmentImportHelper.processDocument(new org.jdom.input.SAXBuilder().build(new java.io.StringReader(erl.body())), ahu);
        }
        // 55.5 in place of 70 shows that the import wrote the exported value.
        assertEquals("55.5", CoreDatabaseServer.getNodeValue("/trees/geographic/erlahu/sat"));
    }

    /** Sends one query to the web app registrant of the page's realm "apps"; the reply bundle. */
    private static String webapps(String query) throws Exception {
        // Wraps the query in one MESSAGE for the webapp registrant of realm apps; the page loaded
        // in the test below declares that realm for the session.
        String bundle = "<MESSAGES realmId=\"apps\"><MESSAGE messageTypeId=\"webapp\" consumerId=\"apps\" messageId=\"1\"><BODY><QUERY>"
                + query + "</QUERY></BODY></MESSAGE></MESSAGES>";
        return http.client.send(HttpRequest.newBuilder(URI.create(http.base + "/_common/servlet/msg?wbs=" + wbs))
                .header("User-Agent", Http.BROWSER).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(bundle)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The status the list gives the web app. */
    private static String status(String list, String name) {
        // Matches the app's row as Name, Path and Status values in that order, with only
        // whitespace between them; the name goes into the pattern unquoted, so it must not contain
        // regex characters.
        Matcher m = Pattern.compile("<VALUE id=\"Name\">" + name + "</VALUE>\\s*<VALUE id=\"Path\">[^<]*</VALUE>\\s*<VALUE id=\"Status\">([^<]*)<").matcher(list);
        assertTrue(m.find(), list);
        return m.group(1);
    }

    @Test
    void theWebAppsAreListedAndOneIsStoppedAndStartedAgain() throws Exception {
        uploadAddOn("testapps.addon", "extension.xml", Archives.descriptor("Test apps", null), "webapp/index.html", "apps add-on");
        // The page declares realm apps with the webapp registrant; loading it once makes webapps'
        // messages reach that registrant.
        File page = new File(CJProductDirectories.getBaseDir(), "webroot/_common/lvl5/webapps_test.jsp");
        Files.writeString(page.toPath(), "<%@ taglib uri=\"/WEB-INF/green.tld\" prefix=\"g\" %>\n"
                + "<g:messagerealm realmid=\"apps\"><g:messageregistrant registrantid=\"webapp\"/></g:messagerealm>\n");
        assertEquals(200, http.get("/_common/lvl5/webapps_test.jsp?wbs=" + wbs).statusCode());
        assertEquals("Running", status(webapps("<command>list</command>"), "testapps"));
        // The stop command answers with the updated list, where the app shows as Disabled; its
        // page then gives 404.
        assertEquals("Disabled", status(webapps("<command>stop</command><Name>testapps</Name>"), "testapps"));
        assertEquals(404, http.get("/testapps/index.html").statusCode());
        // The start answer is not checked; serving the page again shows that the app runs.
        webapps("<command>start</command><Name>testapps</Name>");
        assertEquals("apps add-on", http.get("/testapps/index.html").body());
    }

    /** Runs with node type 207 as equipment (the type table is put back as it was at the end). */
    private static void withEquipmentType(Runnable body) throws Exception {
        File table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        Files.createDirectories(table.getParentFile().toPath());
        // The old bytes, or null when the table did not exist, decide how the table is restored.
        byte[] before = table.exists() ? Files.readAllBytes(table.toPath()) : null;
        // Appends a declaration of the equipment category and of type 207 as equipment; the
        // leading line feed keeps the first new line apart from an old last line that has no line
        // end.
        Files.write(table.toPath(), "\ncategory.equipment=0x100000\ntype.207=equipment,equipment\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        try {
            body.run();
        } finally {
            // Restored in finally, so a failing body still leaves the table as it was found:
            // deleted if it was new, otherwise rewritten.
            if (before == null)
                table.delete();
            else
                Files.write(table.toPath(), before);
        }
    }

    /**
     * Creates a node of type 207 under the geographic tree, bound to the copyvav definition and
     * holding an sp value, and returns its dbid.
     */
    private static long equipment(String name, String sp) {
        String path = "/trees/geographic/" + name;
        CoreDatabaseServer.putNode(path, "");
        CoreDatabaseServer.putNode(path + "/~nodetype", "207");
        CoreDatabaseServer.putNode(path + "/~definition", "/trees/config/defs/copyvav");
        CoreDatabaseServer.putNode(path + "/sp", sp);
        return CoreDatabaseServer.getDbid(path);
    }

    @Test
    void aValueIsCopiedToTheEquipmentOfTheSameDefinition() throws Exception {
        // The definition node must exist, because the copy page offers it as the equipment's
        // definition.
        CoreDatabaseServer.putNode("/trees/config/defs/copyvav", "");
        withEquipmentType(() -> {
            // Runnable cannot throw checked exceptions, so they are wrapped in RuntimeException.
            try {
                long src = equipment("copyvav1", "72");
                equipment("copyvav2", "68");
                equipment("copyvav3", "65");
                String page = "/_common/lvl5/global/globalcopy.jsp?wbs=" + wbs + "&newdbid=" + src;
                String form = http.get(page).body();
                assertTrue(form.contains("value=\"/trees/config/defs/copyvav\""), form);
                // Once the definition, the scope and the parameters are given, the page lists the
                // equipment to copy to, leaving out the source.
                String found = http.get(page + "&eqdef=/trees/config/defs/copyvav&applyloc=$geo&parameters=true").body();
                assertTrue(found.contains("<li>/trees/geographic/copyvav2</li>") && found.contains("<li>/trees/geographic/copyvav3</li>")
                        && !found.contains("<li>/trees/geographic/copyvav1</li>"), found);
                // Following the copy link applies the copy; the page reports two changed pieces of
                // equipment, each now holding the source's 72.
                String copied = http.get(between(found, "<a id=\"copy\" href=\"", "\"").replace("&amp;", "&")).body();
                assertTrue(copied.contains("<span id=\"changed\">2</span>"), copied);
                assertEquals("72", CoreDatabaseServer.getNodeValue("/trees/geographic/copyvav2/sp"));
                assertEquals("72", CoreDatabaseServer.getNodeValue("/trees/geographic/copyvav3/sp"));
                // nothing chosen to copy: no target is offered
                assertTrue(http.get(page + "&eqdef=/trees/config/defs/copyvav&applyloc=$geo").body().contains("Nothing can be copied"));
                // a scope that names no node is refused with the message as a script
                String refused = http.get(page + "&eqdef=/trees/config/defs/copyvav&applyloc=nowhere%3C&parameters=true").body();
                // The scope holds an encoded <, and the absence of nowhere< shows that the text is
                // not written back raw.
                assertTrue(refused.contains("<script>alert(") && refused.contains("class=\"error\"") && !refused.contains("nowhere<"), refused);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Sends one message to a registrant of the realm of a page; the reply bundle. */
    private static String message(String realm, String registrant, String body) throws Exception {
        // Builds the same bundle shape as webapps, but with the realm and registrant given as
        // arguments.
        String bundle = "<MESSAGES realmId=\"" + realm + "\"><MESSAGE messageTypeId=\"" + registrant + "\" consumerId=\"c\" messageId=\"1\"><BODY>"
                + body + "</BODY></MESSAGE></MESSAGES>";
        return http.client.send(HttpRequest.newBuilder(URI.create(http.base + "/_common/servlet/msg?wbs=" + wbs))
                .header("User-Agent", Http.BROWSER).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(bundle)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void aViewAssignedToEquipmentIsKeptInItsActionSet() throws Exception {
        String path = "/trees/geographic/viewahu";
        CoreDatabaseServer.putNode(path, "");
        // The action-set node gets the location action-set definition, which is where the views
        // assigned to the equipment are kept.
        CoreDatabaseServer.putNode(path + "/action-set/~definition", "/defs/actionsets/location");
        // The view file has to exist: further down, a row that names a missing file is refused.
        File view = new File(CJProductDirectories.getWebrootDir(), "_common/lvl5/ahu_view.jsp");
        Files.writeString(view.toPath(), "ahu");
        // The page is opened through ~abspath with the equipment's path, so its data set works on
        // that node.
        HttpResponse<String> arrived = http.get("/~abspath" + path + "?page=/_common/lvl5/tools/assignviews.jsp&wbs=" + wbs + "&lcount=1");
        assertEquals(200, arrived.statusCode(), arrived.body());
        // the page reads the equipment's views first, then sends the row it added
        assertFalse(http.get("/_common/servlet/lvl5/cjxml?wbs=" + wbs + "&id=views").body().contains("ahu_view.jsp"));
        // An added row in the shape the page's data set sends: an absolute file path, a display
        // name and flags.
        String change = "<CHANGES id=\"views\"><ROW id=\"new1\" action=\"added\"><VALUE id=\"viewFilepath\">" + view.getAbsolutePath()
                + "</VALUE><VALUE id=\"displayName\">AHU view</VALUE><VALUE id=\"actionType\">view</VALUE><VALUE id=\"actionCategory\"/>"
                + "<VALUE id=\"actionInstance\"/><VALUE id=\"downloadable\">false</VALUE><VALUE id=\"defaultView\">true</VALUE></ROW></CHANGES>";
        // The change travels as CDATA inside a PRIMITIVE_SUBMIT, with cjDoCommit set so that it is
        // stored.
        String reply = message("views", "primitive", "<PRIMITIVE_SUBMIT cjDoCommit=\"true\" auditlog=\"Assigning views\"><P id=\"views\"><![CDATA[" + change + "]]></P></PRIMITIVE_SUBMIT>");
        assertTrue(reply.contains("frameManager.postComplete();"), reply);
        try (CoreDataSession cs = CoreDataSession.open()) {
            ActionSetFileManager files = new ActionSetFileManager(cs.getNode(path));
            // once: the data set's watcher, told of the file node the data set added, adds no second entry
            assertEquals(1, files.getFiles().size());
            // The first action info of the entry carries the display name from the row.
            assertEquals("AHU view", ((ActionInfo) files.findFileInfo(view).getActionInfo().get(0)).getDisplayName());
        }
        // Kept so that the list can be compared below after a refused change.
        String listed = http.get("/_common/servlet/lvl5/cjxml?wbs=" + wbs + "&id=views").body();
        assertTrue(listed.contains("_common/lvl5/ahu_view.jsp") && listed.contains("AHU view"), listed);
        // a row naming a file that is not there is refused, and the view assigned stays
        reply = message("views", "primitive", "<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"views\"><![CDATA[" + change.replace("ahu_view", "no_view") + "]]></P></PRIMITIVE_SUBMIT>");
        // A missing file gives postInvalid, and the details are queued for the error manager.
        assertTrue(reply.contains("frameManager.postInvalid();"), reply);
        String polled = message("views", "errormanager", "<POLL/>");
        // The message names the absolute path from the row, built from the view's directory and
        // no_view.jsp.
        assertTrue(polled.contains("The view assignment could not be changed.") && polled.contains("No file " + view.getParent() + File.separator + "no_view.jsp"), polled);
        // The list is compared whole with the earlier one: nothing was added and nothing was
        // dropped.
        assertEquals(listed, http.get("/_common/servlet/lvl5/cjxml?wbs=" + wbs + "&id=views").body());
    }

    /** The page a wizard's answer sends the browser to. */
    private static String followed(HttpResponse<?> answer) throws Exception {
        // Wizard steps answer with a redirect; the absolute Location is shortened to a path
        // relative to the server's base, as http.get takes it.
        assertEquals(302, answer.statusCode());
        return http.get(answer.headers().firstValue("Location").orElseThrow().replace(http.base, "")).body();
    }

    @Test
    void aClippingIsImportedAndAFileThatIsNoClippingRefused() throws Exception {
        // Two existing sites with numbers 5 and 8; the clipping below brings numbers that clash
        // with both.
        CoreDatabaseServer.putNode("/trees/network/importsite", "");
        CoreDatabaseServer.putNode("/trees/network/importsite/~sitenumber", "5");
        CoreDatabaseServer.putNode("/trees/network/othersite", "");
        CoreDatabaseServer.putNode("/trees/network/othersite/~sitenumber", "8");
        // restart=true opens the wizard at its first step.
        String first = http.get("/_common/lvl5/wizards/importclipping/importclipping_file.jsp?wbs=" + wbs + "&restart=true").body();
        assertTrue(first.contains("name=\"file\"") && !first.contains("class=\"error\""), first);
        Map<String, String> none = new HashMap<String, String>();
        // No fields are sent: the wizard takes its state from the session. A file whose first line
        // is not the header is refused.
        String refused = followed(upload("/_common/servlet/lvl5/importclipping", none, "notes.clp", "some notes\n"));
        assertTrue(refused.contains("class=\"error\">line 1: no clipping header &quot;clipping 1&quot;"), refused);
        assertTrue(message("clippingfile", "clippingupload", "<POLL/>").contains("status=\"error\""));

        // Three fragments: a building with a zone value, the existing site carrying 7, and a new
        // site of type 105 carrying 8, which othersite already holds. Each node line is a path, a
        // tab and a value.
        String clipping = "clipping 1\nfragment /trees/geographic/importbldg\nnode /trees/geographic/importbldg\t\n"
                + "node /trees/geographic/importbldg/zone\t21.5\nfragment /trees/network/importsite\nnode /trees/network/importsite\t\n"
                + "node /trees/network/importsite/~sitenumber\t7\nfragment /trees/network/importsite2\nnode /trees/network/importsite2\t\n"
                + "node /trees/network/importsite2/~nodetype\t105\nnode /trees/network/importsite2/~sitenumber\t8\n";
        String taken = followed(upload("/_common/servlet/lvl5/importclipping", none, "plant.clp", clipping));
        assertTrue(taken.contains("<div id=\"file\">plant.clp</div>"), taken);
        // Following next starts the import, and its page must show no error.
        String importing = followed(http.get(between(taken, "<a id=\"next\" href=\"", "\"").replace("&amp;", "&")));
        assertFalse(importing.contains("class=\"error\""), importing);
        String status = "";
        // Polls every 100 ms, up to 100 times (about ten seconds), until finished appears, and
        // fails at once on any error status.
        for (int i = 0; i < 100 && !status.contains("status=\"finished\""); i++) {
            Thread.sleep(100);
            status = message("clippingimport", "clippingimport", "<POLL/>");
            assertFalse(status.contains("status=\"error\""), status);
        }
        assertTrue(status.contains("status=\"finished\""), status);
        assertEquals("21.5", CoreDatabaseServer.getNodeValue("/trees/geographic/importbldg/zone"));
        // the system keeps its site number, and the import tells of the clipping's
        assertEquals("5", CoreDatabaseServer.getNodeValue("/trees/network/importsite/~sitenumber"));
        // The post-import registrant lists the site-number conflict with both numbers.
        String conflicts = message("clippingimport", "clippingpostimport", "<POLL/>");
        assertTrue(conflicts.contains("SITE_NUMBER") && conflicts.contains("System: 5, clipping: 7"), conflicts);

        // the page's conflict list: the site's number shown for editing; a number another site has is refused, a free one taken
        String list = http.get("/_common/servlet/lvl5/cjxml?wbs=" + wbs + "&id=conflicts").body();
        // The first conflict row shows the system's 5 as the value to edit.
        assertTrue(list.contains("id=\"conflict0\"") && list.contains(">5</VALUE>"), list);
        // 8 belongs to othersite, so the change is refused with an error naming the row, and the
        // stored number stays 5.
        String notUnique = message("clippingimport", "primitive", resolution("conflict0", "8"));
        assertTrue(notUnique.contains("handleError(") && notUnique.contains("conflict0") && notUnique.contains("Site number 8 is not unique"), notUnique);
        assertEquals("5", CoreDatabaseServer.getNodeValue("/trees/network/importsite/~sitenumber"));
        String notANumber = message("clippingimport", "primitive", resolution("conflict0", "x9"));
        assertTrue(notANumber.contains("handleError(") && notANumber.contains("Site number x9 is not a number"), notANumber);
        // 9 is held by no site, so it is committed and stored.
        String resolved = message("clippingimport", "primitive", resolution("conflict0", "9"));
        assertTrue(resolved.contains("frameManager.postComplete();"), resolved);
        assertEquals("9", CoreDatabaseServer.getNodeValue("/trees/network/importsite/~sitenumber"));
        // the new site (a site by its type) came without the number another site has: it takes a free one
        message("clippingimport", "primitive", resolution("conflict1", "10"));
        // The new site's row, conflict1, takes 10, which no site holds.
        assertEquals("10", CoreDatabaseServer.getNodeValue("/trees/network/importsite2/~sitenumber"));
    }

    /** The conflict list's change of the row's site number, sent as the page sends it. */
    private static String resolution(String row, String siteNumber) {
        // Builds the CHANGES for one updated row that sets SITE_NUMBER, as CDATA inside a
        // committing PRIMITIVE_SUBMIT for the conflicts data set; resolution("conflict0", "9")
        // sets row conflict0 to 9.
        return "<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"conflicts\"><![CDATA[<CHANGES id=\"conflicts\"><ROW id=\"" + row + "\" action=\"updated\">"
                + "<VALUE id=\"SITE_NUMBER\">" + siteNumber + "</VALUE></ROW></CHANGES>]]></P></PRIMITIVE_SUBMIT>";
    }
}
