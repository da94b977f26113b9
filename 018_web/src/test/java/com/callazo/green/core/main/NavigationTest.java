/*
 * Starts CoreApp on a wiped data directory with a node-type file written for the test, runs the
 * first-time setup to create the installer "nav", and builds a hall with three points and a set of
 * modes in the core database. A JSP that uses the tag library is written under the webroot, and
 * the tests render it at the session's location. Each test logs in with a new client, moves the
 * location through /~abspath addresses carrying wbs and lcount, and checks the HTML and scripts
 * that come back. stop() shuts the server down, deletes the page's directory and puts the former
 * node-type file back, or deletes the file if there was none.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web UI's navigation on a server started on new core data with a hall of three
 * points: moving a session's location through the navigation mapper, the refusal of an unknown
 * location, the action set script, and a page of the tags (tree with point kind filters, link,
 * point value, set definition, table, add-on include).
 */
class NavigationTest {
    /**
     * Parent of the three points and the modes set; the tag page's trees list its children.
     */
    private static final String HALL = "/trees/geographic/hall";
    private static int port;
    /**
     * Written in start() and deleted with its directory in stop().
     */
    private static File page;
    private static File nodeTypes;
    /**
     * Null when no node-type file existed before, so stop() deletes the file instead of restoring
     * it.
     */
    private static byte[] formerNodeTypes;

    @BeforeAll
    static void start() throws Exception {
        port = Http.freePort();
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        // The wipe makes the setup below a first-time setup.
        CJFileUtils.delete(CJProductDirectories.getDataDir());
        // the installation's node types the tree filters name
        nodeTypes = new File(CJProductDirectories.getResourcesDir(), "nodetypes.properties");
        nodeTypes.getParentFile().mkdirs();
        formerNodeTypes = nodeTypes.isFile() ? Files.readAllBytes(nodeTypes.toPath()) : null;
        // Written before the start: 211 is analog_input, 214 binary_input and 600 area, so the
        // hall is an area, temp and humidity are analog inputs and fan is a binary input.
        Files.writeString(nodeTypes.toPath(), "type.211=analog_input\ntype.214=binary_input\ntype.600=area\n");
        CoreApp.start();
        // the first-time setup makes the installer "nav"
        new Http(port).post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant",
                "dateFormat", "2", "timeFormat", "0", "userId", "nav", "password", LoginPathTest.encoded("nav-pass1"));
        CoreDatabaseServer.putNode(HALL, "");
        CoreDatabaseServer.putNode(HALL + "/~nodetype", "600");
        CoreDatabaseServer.putNode(HALL + "/~displayname", "Main Hall");
        point("temp", "211", "21.5");
        point("fan", "214", "1");
        point("humidity", "211", "40");
        CoreDatabaseServer.putNode(HALL + "/temp/~displayname", "Temperature");
        // The set's children carry values "0" and "1" and display names, which the setdefinition
        // tag lists.
        CoreDatabaseServer.putNode(HALL + "/modes", "");
        CoreDatabaseServer.putNode(HALL + "/modes/off", "0");
        CoreDatabaseServer.putNode(HALL + "/modes/auto", "1");
        CoreDatabaseServer.putNode(HALL + "/modes/off/~displayname", "Off");
        CoreDatabaseServer.putNode(HALL + "/modes/auto/~displayname", "Automatic");
        // Under the webroot this file is served at /tagtest/tags.jsp, which tagsPage() passes as
        // the page parameter.
        page = new File(CJProductDirectories.getWebrootDir(), "tagtest/tags.jsp");
        page.getParentFile().mkdirs();
        Files.writeString(page.toPath(), String.join("\n",
                "<%@ page contentType=\"text/html; charset=UTF-8\" import=\"com.callazo.green.web.servlets.lvl5.WebBrowserSession\" %>"
                        + "<%@ taglib uri=\"/WEB-INF/green.tld\" prefix=\"g\" %>",
                // the page binds the data of the session's location, as the pages of the main frame do
                "<% ((WebBrowserSession) WebBrowserSession.findCurrentSession(request)).updateBinders(); %>",
                "<g:tree treeid=\"analog\" path=\"/trees/geographic/hall\"><g:treefilter type=\"type\" expression=\"analog_input\"/>"
                        + "<g:treecontent name=\"label\" type=\"attribute\" expression=\"displayname\"/>"
                        + "<g:treecontent name=\"nav\" type=\"navpath\"/></g:tree>",
                "<g:tree treeid=\"points\" path=\"/trees/geographic/hall\"><g:treefilter type=\"type\" expression=\"analog_input,binary_input\"/></g:tree>",
                "<g:tree treeid=\"notanalog\" path=\"/trees/geographic/hall\"><g:treefilter type=\"type\" expression=\"analog_input\" not=\"true\"/>"
                        + "<g:treecontent name=\"nav\" type=\"navpath\"/></g:tree>",
                "<g:link path=\"/trees/geographic/hall/temp\">to temp</g:link>",
                "<g:primitive primname=\"/trees/geographic/hall/temp\" primid=\"p1\" editable=\"false\"/>",
                "<g:setdefinition primname=\"/trees/geographic/hall/modes\" primid=\"s1\" attribnamekey=\"referencename\" attribnamedisplay=\"displayname\"/>",
                "<g:table tableid=\"t1\" primid=\"tp\"></g:table>",
                "<g:addoninclude addon=\"reports\" width=\"300\" height=\"200\"/>"));
    }

    /**
     * The point's value goes on its own node and its type on the ~nodetype child.
     */
    private static void point(String name, String type, String value) {
        CoreDatabaseServer.putNode(HALL + "/" + name, value);
        CoreDatabaseServer.putNode(HALL + "/" + name + "/~nodetype", type);
    }

    @AfterAll
    static void stop() throws Exception {
        // The server is stopped before its page and node-type file are removed.
        CoreApp.stop();
        CJFileUtils.delete(page.getParentFile());
        if (formerNodeTypes != null)
            Files.write(nodeTypes.toPath(), formerNodeTypes);
        else
            nodeTypes.delete();
    }

    /** Logs in; the session's id (wbs). */
    private static String login(Http http) throws Exception {
        return http.login("nav", "nav-pass1");
    }

    /** Moves the session's location (lcount: the count the location is kept under). */
    private static HttpResponse<String> navigate(Http http, String address, String wbs, int lcount) throws Exception {
        // Adds "?" or "&" depending on whether the address already has a query:
        // "/~abspath/x?page=/p" with wbs 5 and lcount 1 becomes
        // "/~abspath/x?page=/p&wbs=5&lcount=1".
        return http.get(address + (address.indexOf('?') < 0 ? "?" : "&") + "wbs=" + wbs + "&lcount=" + lcount);
    }

    private static String tagsPage(Http http, String wbs) throws Exception {
        // Renders the tag page with the session at the geographic root, under lcount 1.
        HttpResponse<String> page = navigate(http, "/~abspath/trees/geographic?page=/tagtest/tags.jsp", wbs, 1);
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }

    @Test
    void aLinkOfThePageMovesTheSessionsLocation() throws Exception {
        Http http = new Http(port);
        String wbs = login(http);
        // The link tag's href is the point's /~abspath address with the session's wbs; the "?" is
        // escaped in the pattern.
        Matcher link = Pattern.compile("href=\"(/~abspath/trees/geographic/hall/temp\\?wbs=" + wbs + ")\"").matcher(tagsPage(http, wbs));
        assertTrue(link.find());
        // Following the link under a new lcount moves the session to the point.
        assertEquals(200, navigate(http, link.group(1), wbs, 2).statusCode());
        assertTrue(http.get("/_common/lvl5/main.jsp?wbs=" + wbs).body().contains("data-path=\"" + HALL + "/temp\""));
    }

    @Test
    void anUnknownLocationIsRefusedWithItsMessage() throws Exception {
        Http http = new Http(port);
        String wbs = login(http);
        // The refusal answers 500; the quotes around the path arrive HTML-escaped.
        HttpResponse<String> refused = navigate(http, "/~abspath/trees/geographic/nosuch", wbs, 1);
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("No node for &quot;/trees/geographic/nosuch&quot;"), refused.body());
        // the session stays where it was: the installer's start location
        assertTrue(http.get("/_common/lvl5/main.jsp?wbs=" + wbs).body().contains("data-path=\"/trees/network\""));
    }

    @Test
    void aLocationWhoseNameHasAPlusSignOpens() throws Exception {
        CoreDatabaseServer.putNode("/trees/geographic/a+b", "");
        Http http = new Http(port);
        String wbs = login(http);
        // The plus sign is sent as %2B so it stays a plus and is not read as a space.
        assertEquals(200, navigate(http, "/~abspath/trees/geographic/a%2Bb", wbs, 1).statusCode());
        assertTrue(http.get("/_common/lvl5/main.jsp?wbs=" + wbs).body().contains("data-path=\"/trees/geographic/a+b\""));
    }

    @Test
    void theActionSetOfTheLocationOpens() throws Exception {
        Http http = new Http(port);
        String wbs = login(http);
        // The action set request below must use the same lcount, 7, as this navigation.
        navigate(http, "/~abspath/trees/geographic", wbs, 7);
        HttpResponse<String> actionSet = http.get("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=7&asid=0");
        assertEquals(200, actionSet.statusCode());
        assertTrue(actionSet.body().contains("new DisplayActionSet("), actionSet.body());
        // The bookmark's path parameter is "/~abspath/trees/geographic?" URL-encoded.
        assertTrue(actionSet.body().contains("/_common/lvl5/bookmark.jsp?path=%2F%7Eabspath%2Ftrees%2Fgeographic%3F"), actionSet.body());
        // an action without hover text gets an empty tool tip
        assertTrue(actionSet.body().contains("top.actButtons['properties'].setToolTip('');"), actionSet.body());
    }

    @Test
    void aPageOfTheTagsShowsTheCoresValues() throws Exception {
        Http http = new Http(port);
        String wbs = login(http);
        String page = tagsPage(http, wbs);
        // the tree of the hall lists its analog points, with their names and addresses
        assertTrue(page.contains("{\"label\": \"Temperature\", \"nav\": \"/~abspath" + HALL + "/temp\"}"), page);
        assertTrue(page.contains("\"nav\": \"/~abspath" + HALL + "/humidity\"}"), page);
        // Only temp and humidity are analog inputs, so the analog tree gets two items and fan is
        // left out.
        assertEquals(2, count(page, "\nanalog.addItem("));
        // The primitive tag shows the value stored on temp, "21.5".
        assertTrue(page.contains("new PrimitiveString(\"p1\", \"p1_ctrlid1\", \"21.5\""), page);
        // Each child's reference name is followed by its display name.
        assertTrue(page.contains("new SetDefinition(\"s1\", new Array(\"auto\", \"Automatic\", \"off\", \"Off\"));"), page);
        assertTrue(page.contains("var t1_xsl = \"") && page.contains("t1.init();"), page);
        // The add-on include renders an iframe whose src is followed below.
        Matcher frame = Pattern.compile("<iframe id=\"AOI\\d+_p\" src=\"([^\"]+)\"").matcher(page);
        assertTrue(frame.find(), page);
        HttpResponse<String> addOn = http.get(frame.group(1));
        assertEquals(302, addOn.statusCode());
        // loc is the session's location, /trees/geographic, URL-encoded; the width and height come
        // from the tag.
        assertTrue(addOn.headers().firstValue("Location").orElseThrow().endsWith("/reports/include_content?loc=%2Ftrees%2Fgeographic&w_ctx=300&h_ctx=200"),
                addOn.headers().toString());
    }

    @Test
    void theFiltersOfATreeTakeListsOfKindsAndNegation() throws Exception {
        Http http = new Http(port);
        String page = tagsPage(http, login(http));
        // analog_input,binary_input: the three points, not the set definition
        assertEquals(3, count(page, "points.addItem("));
        // not analog_input: the fan and the set definition
        assertEquals(2, count(page, "notanalog.addItem("));
        assertTrue(page.contains("\"nav\": \"/~abspath" + HALL + "/fan\"}"), page);
        // Limits the check to the notanalog script block, since temp does appear in the other
        // trees.
        String notAnalog = page.substring(page.indexOf("var notanalog"));
        assertFalse(notAnalog.substring(0, notAnalog.indexOf("</script>")).contains("/hall/temp"), page);
    }

    @Test
    void aProtocolOfTheLocationIsAFacetShownByTheProtocolMappingPage() throws Exception {
        // The room's action set defines a "protocols" action of process type protocolmapping; the
        // lon child with its display name is what the mapping page should list.
        String room = "/trees/geographic/protocolroom";
        CoreDatabaseServer.putNode(room, "");
        CoreDatabaseServer.putNode(room + "/action-set", "");
        CoreDatabaseServer.putNode(room + "/action-set/~definition", "/defs/actionsets/protocolroom");
        CoreDatabaseServer.putNode("/defs/actionsets/protocolroom/lvl5/protocols/~definition", "/defs/actions/roomprotocols");
        CoreDatabaseServer.putNode("/defs/actions/roomprotocols/~processtype", "protocolmapping");
        CoreDatabaseServer.putNode("/defs/actions/roomprotocols/default/~nodetype", "44");
        CoreDatabaseServer.putNode(room + "/lon/~nodetype", "503");
        CoreDatabaseServer.putNode(room + "/lon/~displayname", "LonWorks");
        Http http = new Http(port);
        // a=protocols selects the protocols action of the room's action set.
        String page = navigate(http, "/~abspath" + room + "?a=protocols", login(http), 1).body();
        assertTrue(page.contains("<div id=\"protocol\" data-name=\"lon\">LonWorks</div>"), page);
    }

    @Test
    void theTimeLapsePageAndTheSystemOptionsFrameShowWhatTheyAreHanded() throws Exception {
        Http http = new Http(port);
        String wbs = login(http);
        // the tree root has no page of its own: the default one shows its name, the system name
        assertTrue(navigate(http, "/~abspath/trees/geographic", wbs, 1).body().contains("<div id=\"location\">Plant</div>"));
        // Shows the session's location after the navigation above.
        String timeLapse = http.get("/_common/lvl5/util/timelapse_no_page.jsp?wbs=" + wbs).body();
        assertTrue(timeLapse.contains("<div id=\"location\">/trees/geographic</div>"), timeLapse);
        // The actionBean parameter is "/~abspath/trees/config/system?as=action-set" URL-encoded.
        String options = http.get("/_common/lvl5/setup/options/navtableframe_options.jsp?wbs=" + wbs
                + "&showTree=config&displayAcceptCancel=true&actionBean=%2F~abspath%2Ftrees%2Fconfig%2Fsystem%3Fas%3Daction-set").body();
        // The frame's link carries the session's wbs, and its "&" comes out escaped as &amp;.
        assertTrue(options.contains("<div id=\"tree\">config</div>")
                && options.contains("href=\"/~abspath/trees/config/system?as=action-set&amp;wbs=" + wbs + "\""), options);
    }

    private static int count(String text, String part) {
        int n = 0;
        // The search resumes one character after each match, so overlapping matches count: "aaa"
        // with "aa" gives 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
            n++;
        return n;
    }
}
