/*
 * Starts one server for all tests on new data. Its node types file is the shipped table plus a few
 * point types, and the first-time setup creates operator "phone" with month/day/year dates and
 * 12-hour times. A hall is built with points, an equipment and a small-screen view file in the
 * webroot. The tests share that server and its data: Phone sends a fixed phone User-Agent and a
 * chosen Accept header, follows links pulled from pages with regular expressions, and posts forms.
 * The XHTML test changes the hall's values, and the clone test adds an area under the hall. When
 * all tests are done, the node types file is restored or deleted and the view's directory is
 * removed.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.utility.CloneNodeHelper;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The small-screen web UI on a started server: a WML phone logs in, opens the menu,
 * moves to a page of it and logs out; an XHTML phone sets a date, a time, a duration, a choice
 * of a list and a number on the view of a hall through the set-value pages, a time out of range
 * is refused, and it goes back.
 */
class SmallScreenTest {
    private static final String HALL = "/trees/geographic/hall";
    private static final String AHU = HALL + "/ahu";
    /**
     * This User-Agent is sent with every request a Phone makes.
     */
    private static final String PHONE = "Nokia6230/2.0 (03.14) Profile/MIDP-2.0 Configuration/CLDC-1.1";
    private static int port;
    private static File view;
    private static File nodeTypes;
    /**
     * Null when no node types file existed, so stop deletes the file instead of restoring it.
     */
    private static byte[] formerNodeTypes;

    @BeforeAll
    static void start() throws Exception {
        port = Http.freePort();
        nodeTypes = new File(CJProductDirectories.getResourcesDir(), "nodetypes.properties");
        // The directory is created so the write below works on a fresh resources directory.
        nodeTypes.getParentFile().mkdirs();
        formerNodeTypes = nodeTypes.isFile() ? Files.readAllBytes(nodeTypes.toPath()) : null;
        // the shipped node type table (the hall an area, type 9) and the points' types
        Files.writeString(nodeTypes.toPath(), new String(CoreDatabaseServer.class.getResourceAsStream("/com/callazo/green/core/data/nodetypes.properties").readAllBytes())
                + "type.211=analog_value\ndatatype.211=5\n"
                + "type.710=date_value\ndatatype.710=10\ntype.711=time_value\ndatatype.711=11\ntype.712=mode\ndatatype.712=9\n");
        // The start comes after the node types file is written, so the server reads the added
        // types.
        LoginPathTest.startOnNewData(port);
        // the first-time setup makes the installer "phone" (dates month/day/year, 12-hour times)
        new Http(port).post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant",
                "dateFormat", "1", "timeFormat", "1", "userId", "phone", "password", LoginPathTest.encoded("phone-pass1"));
        CoreDatabaseServer.putNode(HALL + "/~nodetype", "9");
        point("temp", "211", "21.5");
        // The view's minsec tag shows 90 as 1:30, and a set of 2:05 stores 125, that is 2 × 60 +
        // 5.
        point("delay", "211", "90");
        // The number in parentheses goes with the weekday shown: 4 shows Thursday here, and a set
        // with value-ext 5 later shows Friday.
        point("holiday", "710", "2026-12-24 (4)");
        // With the 12-hour setting, this shows as 7:30 AM.
        point("opens", "711", "07:30:00");
        point("mode", "712", "off");
        // The children of modes are the droplist's options: their keys off and auto, shown as Off
        // and Automatic.
        CoreDatabaseServer.putNode(HALL + "/modes/off/~displayname", "Off");
        CoreDatabaseServer.putNode(HALL + "/modes/auto/~displayname", "Automatic");
        // an equipment in the hall without a view of its own, its points SAT and OAT (disabled)
        CoreDatabaseServer.putNode(AHU + "/~nodetype", "207");
        CoreDatabaseServer.putNode(AHU + "/~controldevice", "/trees/network");
        CoreDatabaseServer.putNode(AHU + "/action-set/~definition", "/defs/actionsets/location");
        // Each of sat and oat gets a node of type 400, a definition under gcp and a display target
        // pointing at it.
        for (String p : new String[]{"sat", "oat"}) {
            CoreDatabaseServer.putNode(AHU + "/" + p + "/~nodetype", "400");
            CoreDatabaseServer.putNode(AHU + "/gcp/" + p + "/~definition", "/defs/ai");
            CoreDatabaseServer.putNode(AHU + "/gcp/display/" + p + "/~target", AHU + "/gcp/" + p);
        }
        // Because oat is disabled, the equipment's page lists only sat until morepts=true is asked
        // for.
        CoreDatabaseServer.putNode(AHU + "/oat/~pointenabled", "false");
        // the hall's page in the small-screen UI: its own view through the page renderer
        CoreDatabaseServer.putNode(HALL + "/action-set/~definition", "/defs/actionsets/hall");
        CoreDatabaseServer.putNode("/defs/actionsets/hall/wap/properties/~definition", "/defs/actions/hall");
        CoreDatabaseServer.putNode("/defs/actionsets/hall/wap/events/~definition", "/defs/actions/events");
        CoreDatabaseServer.putNode("/defs/actions/hall/~processtype", "static");
        CoreDatabaseServer.putNode("/defs/actions/hall/main/~nodetype", "44");
        CoreDatabaseServer.putNode("/defs/actions/hall/main/default/~nodetype", "49");
        CoreDatabaseServer.putNode("/defs/actions/hall/main/default/view", "/_common/servlet/portable?display=smallscreen/hall.xml");
        CoreDatabaseServer.putNode("/defs/actions/hall/main/default/view/~nodetype", "45");
        CoreDatabaseServer.putNode("/defs/actions/hall/main/default/view/~isservlet", "true");
        view = new File(CJProductDirectories.getWebrootDir(), "smallscreen/hall.xml");
        view.getParentFile().mkdirs();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cjv>");
        // Each entry pairs a key with its element. The key is both the label text "key: " the
        // tests search for and the tuid that ties the label to its element.
        String[][] lines = {{"temp", "<number expression=\"" + HALL + "/temp\" editable=\"true\" maxrightdigits=\"1\"/>"},
                {"delay", "<minsec expression=\"" + HALL + "/delay\" editable=\"true\" showseconds=\"true\"/>"},
                {"holiday", "<date expression=\"" + HALL + "/holiday\" editable=\"true\" hasdayofweek=\"true\"/>"},
                {"opens", "<time expression=\"" + HALL + "/opens\" editable=\"true\" timeformat=\"hh:mm\"/>"},
                {"mode", "<droplist expression=\"" + HALL + "/mode\" editable=\"true\" setdef=\"" + HALL
                        + "/modes\" attribnamekey=\"referencename\" attribnamedisplay=\"displayname\"/>"},
                {"more", "<link href=\"/smallscreen/more.jsp?a=1&amp;b=2\"/>"}};
        // Each line becomes a tu holding "key: " with a ph placeholder, and a tu-ref with the same
        // key carrying the element in its tu-sub.
        for (String[] line : lines)
            xml.append("<tu tuid=\"").append(line[0]).append("\"><tuv xml:lang=\"en_us\"><seg>").append(line[0])
                    .append(": <ph/></seg></tuv></tu><tu-ref resource-key=\"").append(line[0]).append("\"><tu-sub>")
                    .append(line[1]).append("</tu-sub></tu-ref>");
        Files.writeString(view.toPath(), xml.append("</cjv>").toString());
    }

    private static void point(String name, String type, String value) {
        CoreDatabaseServer.putNode(HALL + "/" + name, value);
        CoreDatabaseServer.putNode(HALL + "/" + name + "/~nodetype", type);
    }

    @AfterAll
    static void stop() throws Exception {
        CoreApp.stop();
        // This removes the whole smallscreen directory along with hall.xml.
        CJFileUtils.delete(view.getParentFile());
        if (formerNodeTypes != null)
            Files.write(nodeTypes.toPath(), formerNodeTypes);
        else
            nodeTypes.delete();
    }

    /** A phone reading WML or (X)HTML, as its Accept header says. */
    private static class Phone {
        /**
         * Each Phone has its own Http, and cookie() reads that client's own cookie handler. Two
         * Phones therefore have separate sessions and device-id cookies.
         */
        final Http http = new Http(port);
        final String accept;

        Phone(String accept) {
            this.accept = accept;
        }

        HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            // The User-Agent and Accept headers are added to every request, GET or POST.
            return http.client.send(request.header("User-Agent", PHONE).header("Accept", accept).build(), HttpResponse.BodyHandlers.ofString());
        }

        HttpResponse<String> get(String path) throws Exception {
            // Links taken from WML or XHTML bodies carry &amp; for each ampersand. It is turned
            // back into & before building the URI so the server sees separate parameters.
            return send(HttpRequest.newBuilder(URI.create(http.base + path.replace("&amp;", "&"))));
        }

        /**
         * Names and values alternate. Only the values are URL-encoded, and an odd count reads past
         * the end of the array.
         */
        HttpResponse<String> post(String path, String... namesAndValues) throws Exception {
            StringJoiner form = new StringJoiner("&");
            for (int i = 0; i < namesAndValues.length; i += 2)
                form.add(namesAndValues[i] + "=" + URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
            return send(HttpRequest.newBuilder(URI.create(http.base + path)).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
        }
    }

    /**
     * Returns group 1 of the first match. When nothing matches, the assertion fails with the
     * pattern and the whole text.
     */
    private static String first(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return m.group(1);
    }

    @Test
    void aWmlPhoneLogsInMovesThroughTheMenuAndLogsOut() throws Exception {
        Phone phone = new Phone("text/vnd.wap.wml");
        HttpResponse<String> loginPage = phone.get("/");
        // A WML login page sends the password through a postfield bound to the pwd variable.
        assertTrue(loginPage.body().contains("<postfield name=\"pwd\" value=\"$(pwd)\"/>"), loginPage.body());

        HttpResponse<String> start = phone.post("/_common/servlet/wap/login", "user", "phone", "pwd", "phone-pass1");
        assertEquals(200, start.statusCode(), start.body());
        assertTrue(start.headers().firstValue("Content-Type").orElse("").startsWith("text/vnd.wap.wml"));
        assertTrue(start.body().startsWith("<?xml") && start.body().contains("<card id=\"main\""), start.body());

        // the phone's device id is kept with its operator; the navigation lists the areas below the root
        assertTrue(CoreDatabaseServer.getNodesBelow("/trees/config/operators/operatorlist/operator/deviceids").containsValue(cookie(phone, "device-id")));
        assertTrue(phone.get("/_common/servlet/wap/options").body().contains("<a href=\"/~relpath/hall?as=action-set&amp;oldlocation="), start.body());

        // The Menu link comes from the options element of the start card, and the properties page
        // is reached through it.
        HttpResponse<String> menu = phone.get(first("<do type=\"options\" label=\"Menu\"><go href=\"([^\"]+)\"", start.body()));
        assertEquals(200, menu.statusCode(), menu.body());
        String properties = first("<a href=\"([^\"]+)\">Properties</a>", menu.body());
        // The menu's More link leads to a page offering logout.
        assertTrue(phone.get(first("<a href=\"([^\"]+)\">More</a>", menu.body())).body().contains("/_common/servlet/wap/logout"), menu.body());
        HttpResponse<String> page = phone.get(properties);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("<card id=\"main\""), page.body());

        // to the hall: its values, the date's set-value page with its field and day-of-week list
        HttpResponse<String> hall = phone.get("/~abspath" + HALL);
        // The regex takes the weekday name and date in either state of the holiday value, then
        // follows the Edit link.
        HttpResponse<String> date = phone.get(first("<p>holiday: <anchor title=\"Edit\">\\w+day [0-9/]+<go href=\"([^\"]+)\"", hall.body()));
        assertTrue(date.body().contains("<p>Day of week <select name=\"dowparam\" value=\"")
                && date.body().contains("<postfield name=\"value\" value=\"$(dateparam)\"/><postfield name=\"separator\" value=\"/\"/>"), date.body());
        // a link of the view goes through the link page with its whole address
        HttpResponse<String> followed = phone.get(first("<p>more: <anchor>&nbsp;<go href=\"([^\"]+)\"", hall.body()));
        // The link page answers with a redirect whose Location keeps the view's whole address,
        // a=1&b=2 included.
        assertTrue(followed.headers().firstValue("Location").orElse("").endsWith("/smallscreen/more.jsp?a=1&b=2"), followed.headers().toString());
        // the hall's menu, three links a card on this phone: More shows the rest, Previous the first links again
        HttpResponse<String> more = phone.get(first("<a href=\"([^\"]+)\">More</a>", phone.get(first("<do type=\"options\" label=\"Menu\"><go href=\"([^\"]+)\"", hall.body())).body()));
        assertTrue(more.body().contains("<a href=\"/_common/servlet/wap/logout\">Logout</a>"), more.body());
        // Previous returns to the first links, the card that holds Go to root.
        assertTrue(phone.get(first("<a href=\"([^\"]+)\">Previous</a>", more.body())).body().contains(">Go to root</a>"));

        // the equipment's page is its navigation: up to the hall and its enabled point; all points shown on asking
        String ahu = phone.get("/~abspath" + AHU).body();
        assertTrue(ahu.contains("<a href=\"/~abspath" + HALL + "?as=action-set") && ahu.contains(">sat</a>") && !ahu.contains(">oat</a>"), ahu);
        // The oldlocation number comes from the equipment's page. Asking again with morepts=true
        // also lists the disabled oat.
        assertTrue(phone.get("/~relpath/?as=action-set&oldlocation=" + first("oldlocation=(\\d+)", ahu) + "&morepts=true").body().contains(">oat</a>"));

        HttpResponse<String> logout = phone.get("/_common/servlet/wap/logout");
        assertEquals(302, logout.statusCode());
        // Only the path and query of Location are taken, because Phone.get puts its own base in
        // front.
        HttpResponse<String> again = phone.get(URI.create(logout.headers().firstValue("Location").orElseThrow()).getRawPath() + "?"
                + URI.create(logout.headers().firstValue("Location").orElseThrow()).getRawQuery());
        assertTrue(again.body().contains("<input name=\"user\""), again.body());
        // the session is gone: the menu sends the phone to the login, which says so and links to its page
        HttpResponse<String> menuGone = phone.get("/_common/servlet/wap/options?optiontype=menu");
        assertEquals(302, menuGone.statusCode(), menuGone.body());
        String gone = menuGone.headers().firstValue("Location").orElseThrow();
        // Location is absolute, so the base is stripped before Phone.get adds it again.
        HttpResponse<String> login = phone.get(gone.replace(phone.http.base, ""));
        assertTrue(gone.contains("/_common/servlet/loginpage?") && login.statusCode() == 200 && login.body().contains("<a href=\"/\">"), login.body());
        // The address first asked for comes back URL-encoded in originalrequest, so the login can
        // return to it.
        assertTrue(gone.endsWith("?originalrequest=" + URLEncoder.encode("/_common/servlet/wap/options?optiontype=menu", StandardCharsets.UTF_8)), gone);
        // After logout, the view servlet, a set-value page and ccnforce all redirect as well.
        for (String other : new String[]{"/_common/servlet/portable?display=smallscreen/hall.xml", "/_common/servlet/wap/setvalue?editid=x", "/_common/servlet/wap/ccnforce"})
            assertEquals(302, phone.get(other).statusCode(), other);
    }

    private static String sessionId(Phone phone) {
        return cookie(phone, "JSESSIONID");
    }

    /**
     * Returns the first cookie with that name and throws when the phone has none.
     */
    private static String cookie(Phone phone, String name) {
        return ((CookieManager) phone.http.client.cookieHandler().orElseThrow()).getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals(name)).findFirst().orElseThrow().getValue();
    }

    @Test
    void aPhoneThatLoggedInIsKnownByItsOwnDeviceIdAndNotByItsOperatorsName() throws Exception {
        Phone phone = new Phone("text/vnd.wap.wml");
        phone.post("/_common/servlet/wap/login", "user", "phone", "pwd", "phone-pass1");
        // The device-id cookie a login issues is not the operator's name.
        assertNotEquals("phone", cookie(phone, "device-id"));
        for (String deviceId : new String[]{cookie(phone, "device-id"), "phone"}) {
            Phone other = new Phone("text/vnd.wap.wml");
            HttpResponse<String> menu = other.send(HttpRequest.newBuilder(URI.create(other.http.base + "/_common/servlet/wap/options?optiontype=menu"))
                    .header("Cookie", "device-id=" + deviceId));
            // A fresh client sending only a device-id cookie gets the menu with the issued id, but
            // is redirected with the operator name "phone".
            assertEquals(deviceId.equals("phone") ? 302 : 200, menu.statusCode(), deviceId);
        }
    }

    @Test
    void theStoredPasswordLogsInOnlyWithThePeerServersPassword() throws Exception {
        // This is the stored form of the password, sent below as epwd instead of pwd.
        String stored = Operator.getOperator("phone").getEncryptedPassword();
        CoreDatabaseServer.putNode(HSUtil.PASSWORD_NODE, "hs-secret");
        try {
            Phone phone = new Phone("text/vnd.wap.wml");
            // The stored password alone brings back the login page, and the menu then redirects.
            assertTrue(phone.post("/_common/servlet/wap/login", "user", "phone", "epwd", stored).body().contains("<input name=\"user\""));
            assertEquals(302, phone.get("/_common/servlet/wap/options?optiontype=menu").statusCode());
            Phone peer = new Phone("text/vnd.wap.wml");
            // Adding spwd, the peer password AES-encrypted with the system key, logs in and opens
            // the menu.
            assertTrue(peer.post("/_common/servlet/wap/login", "user", "phone", "epwd", stored,
                    "spwd", PolicyUtils.AESencrypt("hs-secret", PolicyUtils.KeyType.SYSTEM)).body().contains("<card id=\"main\""));
            assertEquals(200, peer.get("/_common/servlet/wap/options?optiontype=menu").statusCode());
        } finally {
            // The node is written back in finally, so the value set here does not stay for the
            // other tests.
            CoreDatabaseServer.putNode(HSUtil.PASSWORD_NODE, "");
        }
    }

    @Test
    void theLoginGivesThePhoneANewSessionAndTheOneBeforeStaysLoggedOut() throws Exception {
        Phone phone = new Phone("text/vnd.wap.wml");
        phone.get("/");
        String before = sessionId(phone);
        phone.post("/_common/servlet/wap/login", "user", "phone", "pwd", "phone-pass1");
        // Logging in replaces the session id the login page had given.
        assertNotEquals(before, sessionId(phone));
        Phone other = new Phone("text/vnd.wap.wml");
        HttpResponse<String> menu = other.send(HttpRequest.newBuilder(URI.create(other.http.base + "/_common/servlet/wap/options?optiontype=menu"))
                .header("Cookie", "JSESSIONID=" + before));
        // A client presenting the session id from before the login is sent away.
        assertEquals(302, menu.statusCode(), menu.body());
    }

    /** Opens the set-value page of the view's line, sends the values; the answer to the submit. */
    private static HttpResponse<String> setValue(Phone phone, String view, String line, String expectedField, String... values) throws Exception {
        // The link is the first anchor after "line: " in the view. Its page must contain the
        // expected field, and its comboid is sent back with the values.
        HttpResponse<String> page = phone.get(first(line + ": <a href=\"([^\"]+)\">", view));
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains(expectedField), page.body());
        // Two extra slots hold the comboid name and value ahead of the caller's pairs.
        String[] form = new String[values.length + 2];
        form[0] = "comboid";
        form[1] = first("name=\"comboid\" value=\"([^\"]+)\"", page.body());
        System.arraycopy(values, 0, form, 2, values.length);
        return phone.post("/_common/servlet/wap/submit", form);
    }

    @Test
    void anXhtmlPhoneSetsValuesOfItsTypesAndGoesBack() throws Exception {
        Phone phone = new Phone("text/html");
        // A login with path opens the hall's view directly. Its body is used for every set below,
        // because its links still open the set-value pages after the earlier submits.
        HttpResponse<String> start = phone.post("/_common/servlet/wap/login", "user", "phone", "pwd", "phone-pass1",
                "path", "/~abspath" + HALL);
        assertEquals(200, start.statusCode(), start.body());
        String view = start.body();
        // With month/day/year dates, 2026-12-24 (4) shows as Thursday 12/24/2026.
        assertTrue(view.contains("holiday: <a href=") && view.contains("Thursday 12/24/2026</a>"), view);
        assertTrue(view.contains("opens: <a href=") && view.contains(">7:30 AM</a>"), view);
        assertTrue(view.contains(">1:30</a>") && view.contains(">Off</a>"), view);

        // a date with its day of week, a time of a 12-hour clock, a duration, a choice, a number
        HttpResponse<String> shown = setValue(phone, view, "holiday", "M/D/YYYY", "value", "1/1/2027", "separator", "/", "value-ext", "5");
        assertEquals(200, shown.statusCode(), shown.body());
        assertEquals("2027-1-1 (5)", CoreDatabaseServer.getNodeValue(HALL + "/holiday"));
        assertTrue(shown.body().contains("Friday 1/1/2027</a>"), shown.body());
        // 6:45 with PM on the 12-hour clock is stored as 18:45:00.
        setValue(phone, view, "opens", "<option value=\"PM\"", "value", "6:45", "separator", ":", "value-ext", "PM");
        assertEquals("18:45:00", CoreDatabaseServer.getNodeValue(HALL + "/opens"));
        // The duration field shows 1:30 for the stored 90, and 2:05 is stored as 125 seconds.
        setValue(phone, view, "delay", "name=\"value\" type=\"text\" value=\"1:30\"", "value", "2:05");
        assertEquals("125", CoreDatabaseServer.getNodeValue(HALL + "/delay"));
        // The droplist stores the option's key auto, not its display name.
        setValue(phone, view, "mode", "<option value=\"auto\">Automatic</option>", "value", "auto");
        assertEquals("auto", CoreDatabaseServer.getNodeValue(HALL + "/mode"));
        setValue(phone, view, "temp", "value=\"21.5\"", "value", "19.5");
        assertEquals("19.5", CoreDatabaseServer.getNodeValue(HALL + "/temp"));

        // a time out of range is refused with its message and the value stays
        HttpResponse<String> refused = setValue(phone, view, "opens", "<option value=\"AM\"", "value", "13:10", "separator", ":", "value-ext", "AM");
        assertEquals(302, refused.statusCode());
        String failure = refused.headers().firstValue("Location").orElseThrow();
        assertTrue(failure.contains("/_common/wap/failuremessage.jsp?message1=Value_not_set"), failure);
        assertTrue(phone.get(URI.create(failure).getRawPath() + "?" + URI.create(failure).getRawQuery()).body().contains("is no time"));
        // The refused set leaves the 18:45:00 stored before in place.
        assertEquals("18:45:00", CoreDatabaseServer.getNodeValue(HALL + "/opens"));

        // back goes to the page the phone came from
        HttpResponse<String> back = phone.get("/_common/servlet/wap/back");
        assertEquals(302, back.statusCode());
        // Back redirects to the page the phone came from, an address containing /~.
        assertTrue(back.headers().firstValue("Location").orElseThrow().contains("/~"), back.headers().toString());
    }

    @Test
    void aNewAreaClonedFromTheTemplateHasItsPhonePage() throws Exception {
        try (CoreDataSession session = CoreDataSession.open(1)) {
            // Clones /defs/core/new_area as the child lobby of the hall, and commits before the
            // session closes so the server sees the new area.
            CloneNodeHelper.createChildByClone(session.getExpectedNode(HALL), "/defs/core/new_area", "lobby", true);
            session.commit();
        }
        Phone phone = new Phone("text/vnd.wap.wml");
        phone.post("/_common/servlet/wap/login", "user", "phone", "pwd", "phone-pass1");
        HttpResponse<String> lobby = phone.get("/~abspath" + HALL + "/lobby");
        // The cloned area answers a WML phone with a card whose id is options.
        assertTrue(lobby.headers().firstValue("Content-Type").orElse("").startsWith("text/vnd.wap.wml") && lobby.body().contains("<card id=\"options\""), lobby.body());
    }
}
