/*
 * Drives alarms end to end on a server started on new data: start posts the startup form and then
 * puts a node, AHU, that raises "general" alarms. The tests share static state and run in @Order
 * order. Order 1 runs before any alarm exists. Order 2 raises the two records and keeps their ids
 * in first and second. The three Order 3 tests only read, so their order among themselves does not
 * matter. Order 4 acknowledges first through a phone, and Order 5 expects exactly that and
 * acknowledges second from the desktop. A test run alone fails, because it lacks the earlier
 * tests' ids or acknowledgements.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.web.events.AlarmSampleMessagesDatasource;
import com.callazo.green.web.events.AlarmTypesUsedDatasource;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Alarms on a server started on new core data: an alarm list without alarms shows its
 * message; two alarms raised in the core on a node are listed on the small-screen pages (logged in
 * through the small-screen login; XHTML, and WML decks for a WML phone) and on the desktop pages
 * (through the event action servlet), one's detail is opened and it is acknowledged; the alarm settings' data sources show the types the node
 * raises and its sample texts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlarmsTest {
    /**
     * The node that is the source of every alarm raised here; its settings and texts are put in
     * start.
     */
    private static final String AHU = "/trees/geographic/ahu1";
    private static int port;
    /**
     * The administrator password startOnNewData returns; both the phone and the desktop logins use
     * it.
     */
    private static String printedPassword;
    /**
     * The geographic tree's dbid, passed as "location" in the list requests; the node's alarms are
     * listed under it.
     */
    private static long geoDbid;
    /**
     * Record id of the non-critical alarm, raised first and so the older; set in Order 2 and read
     * by every later test.
     */
    private static long first;
    /**
     * Record id of the critical alarm, raised second; it stays waiting for acknowledgement until
     * Order 5.
     */
    private static long second;

    @BeforeAll
    static void start() throws Exception {
        port = Http.freePort();
        printedPassword = LoginPathTest.startOnNewData(port);
        // Setup is finished with an installer user; the password goes through
        // LoginPathTest.encoded, as the form expects.
        new Http(port).post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant", "dateFormat", "2",
                "timeFormat", "0", "userId", "installer", "password", LoginPathTest.encoded("inst-pass1"));
        // a node that raises alarms in the category "general", with its sample texts
        CoreDatabaseServer.putNode(AHU + "/~displayname", "AHU 1");
        CoreDatabaseServer.putNode(AHU + "/action-set/~definition", "/defs/actionsets/location");
        CoreDatabaseServer.putNode(AHU + "/event_enable", "true");
        CoreDatabaseServer.putNode(AHU + "/event_category", "general");
        CoreDatabaseServer.putNode(AHU + "/alarm_text", "AHU 1 too warm");
        CoreDatabaseServer.putNode(AHU + "/return_text", "AHU 1 normal again");
        // Read after the puts, so the node is in place under the tree whose alarms are listed.
        geoDbid = CoreDatabaseServer.getDbid("/trees/geographic");
    }

    @AfterAll
    static void stop() {
        CoreApp.stop();
    }

    /** A small-screen browser (type X: XHTML, W: WML) logged in through the small-screen login as the administrator. */
    private static Http phone(String type) throws Exception {
        // Each call makes a new client, so each phone has its own session from its own login.
        Http http = new Http(port);
        http.userAgent = null;
        // t picks the page type the session is sent (X for XHTML, W for WML).
        http.get("/_common/servlet/wap/login?t=" + type + "&user=administrator&pwd=" + printedPassword);
        return http;
    }

    /** A desktop browser logged in as the administrator; its session id (wbs). */
    private static String desktop(Http http) throws Exception {
        // The index is fetched before the login is posted, so the post goes out on the session
        // that request opened.
        http.get("/~index");
        HttpResponse<String> login = http.post("/?language=en", "name", "administrator", "pass", LoginPathTest.encoded(printedPassword), "touchscr", "false");
        String location = login.headers().firstValue("Location").orElseThrow();
        Matcher w = Pattern.compile("wbs=(\\d+)").matcher(location);
        assertTrue(w.find(), login.body());
        http.get(location.substring(location.indexOf("/_common")));
        return w.group(1);
    }

    /** Raises an alarm of the node in the core: off-normal (high limit), waiting for acknowledgement and return. */
    private static long alarm(boolean critical, String text) throws Exception {
        CoreEventRecord record = new CoreEventRecord();
        record.setSourcePath(AHU);
        record.setEquipmentDbid(CoreDatabaseServer.getDbid(AHU));
        record.setCategory("general");
        record.setCritical(critical);
        // The move from state 0 to state 3 is what the pages show as HIGH LIMIT.
        record.setFromState(0);
        record.setToState(3);
        record.setAckPending(true);
        record.setReturnPending(true);
        record.setShortText(text);
        // The long text is the short one with " for 5 minutes" added; the detail test looks for
        // both.
        record.setLongText(text + " for 5 minutes");
        // addRecord stores the record in the core; its record id is what the pages use as startid.
        return CoreEventRecordManager.addRecord(record).getRecordID();
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty strings, so a match at the very end counts too: "a!b!"
        // split on "!" gives ["a","b",""], that is 2. Without it the result would be ["a","b"],
        // that is 1. Pattern.quote keeps "!" and "." literal.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    @Order(1)
    void anAlarmListWithNoneShowsItsMessage() throws Exception {
        // Runs first (Order 1), so the location has no alarms yet.
        HttpResponse<String> list = phone("X").get("/_common/servlet/wap/alarmlist?location=" + geoDbid);
        assertEquals(200, list.statusCode(), list.body());
        assertTrue(list.body().contains("No alarms"), list.body());
    }

    @Test
    @Order(2)
    void twoRaisedAlarmsAreListedOnTheSmallScreenWithLinksToTheirDetails() throws Exception {
        // Raised in this order, so second is the newer and is listed first.
        first = alarm(false, "Supply air high");
        second = alarm(true, "Fan failure");
        HttpResponse<String> list = phone("X").get("/_common/servlet/wap/alarmlist?location=" + geoDbid + "&count=10");
        String page = list.body();
        assertEquals(200, list.statusCode(), page);
        // waiting for the return to normal, in the high-limit state, of the node, newest first
        assertEquals(2, count(page, "!HIGH LIMIT:AHU 1 "), page);
        assertEquals(2, count(page, "page=/_common/servlet/wap/detail"), page);
        // In XHTML the link's ampersands come escaped as &amp;. indexOf gives -1 for a link that
        // is missing, so newer > 0 also proves the newer link is there, and older > newer proves
        // newest first.
        int newer = page.indexOf("startid=" + second + "&amp;count=0&amp;");
        int older = page.indexOf("startid=" + first + "&amp;count=0&amp;");
        assertTrue(newer > 0 && older > newer, page);
    }

    @Test
    @Order(3)
    void aWmlPhoneIsSentTheAlarmListAndDetailAsWmlDecks() throws Exception {
        // A W login makes the same pages come as WML decks, both the list and the detail of first.
        Http phone = phone("W");
        for (String page : new String[]{"alarmlist?location=" + geoDbid + "&count=10",
                "detail?startid=" + first + "&type=GET&view=0&after=false&count=0&location=" + geoDbid}) {
            HttpResponse<String> answer = phone.get("/_common/servlet/wap/" + page);
            assertTrue(answer.headers().firstValue("Content-Type").orElse("").startsWith("text/vnd.wap.wml"), page);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Turning off the loading of the external DTD lets the deck parse without fetching the
            // WML DTD it names.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element deck = factory.newDocumentBuilder().parse(new InputSource(new StringReader(answer.body()))).getDocumentElement();
            assertEquals("wml", deck.getTagName());
            assertTrue(deck.getTextContent().contains("HIGH LIMIT"), answer.body());
        }
    }

    @Test
    @Order(3)
    void aWmlPhonesListLinkShowsTheLocationsAlarmsPagedFromTheStartId() throws Exception {
        // Same Order as the other read-only tests: it only reads, so it can run before or after
        // them.
        Http phone = phone("W");
        String menu = phone.get("/_common/servlet/wap/alarms").body();
        Matcher list = Pattern.compile("<a href=\"([^\"]+)\">List</a>").matcher(menu);
        assertTrue(list.find(), menu);
        // The href is unescaped from &amp; before it is followed.
        HttpResponse<String> events = phone.get(list.group(1).replace("&amp;", "&"));
        assertTrue(events.headers().firstValue("Content-Type").orElse("").startsWith("text/vnd.wap.wml"), events.body());
        assertEquals(2, count(events.body(), "HIGH LIMIT:AHU 1 "), events.body());
        // an Earlier link of the list: from the older alarm on
        String earlier = phone.get("/~relpath/?&page=/_common/wap/events.jsp&startid=" + first + "&after=false").body();
        assertTrue(count(earlier, "HIGH LIMIT:AHU 1 ") == 1 && earlier.contains("startid=" + first + "&amp;count=0"), earlier);
    }

    /** A WML phone's request without a cookie (nor a session id in its path), known only by its device id header. */
    private static String byDeviceId(String path) throws Exception {
        // A fresh Http per call carries no cookie, so the calls are tied together only by the
        // x-up-subno header; the Accept header asks for WML.
        return new Http(port).client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("x-up-subno", "subno-7")
                .header("Accept", "text/vnd.wap.wml").build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    @Order(3)
    void aPhoneKnownOnlyByItsDeviceIdIsSentTheAlarmMenuListAndDetail() throws Exception {
        // This login is what the later calls with the same device id rely on.
        byDeviceId("/_common/servlet/wap/login?user=administrator&pwd=" + printedPassword);
        String menu = byDeviceId("/_common/servlet/wap/alarms");
        assertTrue(menu.contains(">List</a>"), menu);
        String list = byDeviceId("/_common/servlet/wap/alarmlist?location=" + geoDbid + "&count=10");
        // The detail link may carry ";jsessionid=..." (group 2); joining groups 1 and 3 drops it,
        // so the detail is reached by the device id alone. Group 1 stops at ";" for this.
        Matcher detail = Pattern.compile("href=\"([^\";]+)(;jsessionid=\\w+)?([^\"]*page=/_common/servlet/wap/detail[^\"]*)\"").matcher(list);
        assertTrue(detail.find(), list);
        String card = byDeviceId(detail.group(1) + detail.group(3).replace("&amp;", "&"));
        assertTrue(card.contains("<card id=\"alarm\"") && card.contains("HIGH LIMIT"), card);
    }

    @Test
    @Order(4)
    void anAlarmsDetailIsOpenedAndTheAlarmAcknowledged() throws Exception {
        // Opens the detail of first (the non-critical one) on an XHTML phone.
        Http phone = phone("X");
        HttpResponse<String> detail = phone.get("/_common/servlet/wap/detail?startid=" + first
                + "&type=GET&view=0&after=false&count=0&location=" + geoDbid);
        String page = detail.body();
        assertTrue(page.contains("<p>Supply air high</p>"), page);
        assertTrue(page.contains("<p>Supply air high for 5 minutes</p>"), page);
        assertTrue(page.contains("<p>AHU 1</p>") && page.contains("HIGH LIMIT"), page);
        // Only first's record is on its detail page, not second's text.
        assertFalse(page.contains("Fan failure"), page);

        // the detail menu offers the acknowledgement (an event action of the record)
        String menu = phone.get("/_common/servlet/wap/detailmenu?content=EDITMENU&startid=" + first).body();
        Matcher ack = Pattern.compile("<a href=\"([^\"]+)\">Acknowledge</a>").matcher(menu);
        assertTrue(ack.find(), menu);
        String action = ack.group(1).replace("&amp;", "&");
        // The Acknowledge link leads to the event action servlet with type=ACK for first.
        assertTrue(action.startsWith("/_common/servlet/eventaction") && action.contains("type=ACK&startid=" + first + "&"), action);
        phone.get(action);
        CoreEventRecord acked = CoreEventRecordManager.selectRecord(first);
        // Acknowledging clears only the acknowledgement; the return to normal is still pending.
        assertFalse(acked.getAckPending());
        assertTrue(acked.getReturnPending());
        // The data session is closed in finally, so a failed assertion does not leave it open.
        CoreDataSession cs = CoreDataSession.open();
        try {
            assertEquals(Operator.getOperator("administrator").getNode(cs).getDbid(), acked.getAckOperatorDbid());
        } finally {
            cs.close();
        }
        // The acknowledgement touched only first; second is left for the desktop test.
        assertTrue(CoreEventRecordManager.selectRecord(second).getAckPending());
    }

    @Test
    @Order(5)
    void theDesktopListsTheAlarmsAndIsSentTheAcknowledgementAsAChange() throws Exception {
        // Runs after Order 4, so the list shows first as acknowledged and second as waiting: one
        // waiting for acknowledgement, two waiting for return.
        Http browser = new Http(port);
        String wbs = desktop(browser);
        String list = browser.get("/_common/servlet/eventaction?wbs=" + wbs + "&type=GET&location=" + geoDbid + "&count=10&usercreated=true").body();
        assertEquals(2, count(list, "dataCache.addEvent( new EventRow(generalNormal"), list);
        assertTrue(list.contains("\"Fan failure\""), list);
        assertTrue(list.contains("Acknowledged by: Administrator at "), list);
        assertTrue(list.contains("Pb.find('totalWaitingForACKPrimitive').setMasterValue('1');"), list);
        assertTrue(list.contains("Pb.find('locationWaitingForRTNPrimitive').setMasterValue('2');"), list);

        // the event request service carries the action out on its own: its changes come with the action's
        // answer or with the next update, whichever follows them
        String update = browser.get("/_common/servlet/eventaction?wbs=" + wbs + "&type=ACK&startid=" + second + "&count=1&view=0").body();
        // Polls at most 50 times 100 ms, about 5 seconds, until the core shows the
        // acknowledgement.
        for (int i = 0; i < 50 && CoreEventRecordManager.selectRecord(second).getAckPending(); i++)
            Thread.sleep(100);
        assertFalse(CoreEventRecordManager.selectRecord(second).getAckPending());
        // The two bodies are joined, so the assertions hold whichever answer carried the change.
        update += browser.get("/_common/servlet/eventaction?wbs=" + wbs + "&type=UPD&location=" + geoDbid).body();
        // the record's old state goes, its acknowledged state comes after the first alarm
        assertTrue(update.contains("dataCache.removeEvent( \"" + second + "\" );"), update);
        // Exactly one addEvent: second's record again, now in its acknowledged state.
        assertEquals(1, count(update, "dataCache.addEvent("), update);
        assertTrue(update.contains("\"Waiting for normal\""), update);
        assertTrue(update.contains("Pb.find('totalWaitingForACKPrimitive').setMasterValue('0');"), update);
        // nothing changed since
        String again = browser.get("/_common/servlet/eventaction?wbs=" + wbs + "&type=UPD&location=" + geoDbid).body();
        // An update sends each change once; with nothing new, no dataCache calls come.
        assertFalse(again.contains("dataCache."), again);
    }

    @Test
    @Order(6)
    void theAlarmSettingsDataSourcesShowTheTypesTheNodeRaisesAndItsSampleTexts() throws Exception {
        Http browser = new Http(port);
        String wbs = desktop(browser);
        // A JSP is written into the webroot that binds two data sources to AHU, one for the alarm
        // types and one for the sample texts.
        File page = new File(CJProductDirectories.getBaseDir(), "webroot/_common/lvl5/alarms_test.jsp");
        Files.writeString(page.toPath(), "<%@ taglib uri=\"/WEB-INF/green.tld\" prefix=\"g\" %>"
                + "<%@ include file=\"/_common/lvl5/includes/binders.jsp\" %>\n"
                + "<g:xml datasourceid=\"types\" primname=\"" + AHU + "\" editable=\"true\" datasourceclass=\""
                + AlarmTypesUsedDatasource.class.getName() + "\"></g:xml>\n"
                + "<g:xml datasourceid=\"samples\" primname=\"" + AHU + "\" datasourceclass=\""
                + AlarmSampleMessagesDatasource.class.getName() + "\"></g:xml>\n");
        // The page is requested first, so its data sources "types" and "samples" exist in this
        // session (wbs) before cjxml asks for them by id.
        HttpResponse<String> arrived = browser.get("/~abspath" + AHU + "?page=/_common/lvl5/alarms_test.jsp&wbs=" + wbs + "&lcount=1");
        assertEquals(200, arrived.statusCode(), arrived.body());

        // The query names the node by dbid as the alarm source.
        String query = "<QUERY><alarmSourceId>" + CoreDatabaseServer.getDbid(AHU) + "</alarmSourceId></QUERY>";
        // Sent through the underlying client so it can POST the XML body, with the browser user
        // agent set by hand.
        String types = browser.client.send(HttpRequest.newBuilder(URI.create(browser.base + "/_common/servlet/lvl5/cjxml?wbs=" + wbs + "&id=types"))
                .header("User-Agent", Http.BROWSER).POST(HttpRequest.BodyPublishers.ofString(query)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The category "general" comes with its shown name "General".
        assertTrue(types.contains("general") && types.contains("General"), types);

        String samples = browser.get("/_common/servlet/lvl5/cjxml?wbs=" + wbs + "&id=samples").body();
        // The sample texts are the alarm_text and return_text put in start.
        assertTrue(samples.contains("AHU 1 too warm"), samples);
        assertTrue(samples.contains("AHU 1 normal again"), samples);
    }
}
