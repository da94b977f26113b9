/*
 * Drives the web UI's login path against one server that the class starts once on a wiped data
 * directory, so the tests share its database and sessions and run in their @Order sequence. The
 * start captures standard output and reads the administrator's generated password from it. The
 * first test runs the first-time setup and creates the installer that later tests log in as. The
 * helpers post the login form, follow its Location header to the main page or the error page, and
 * pull the session id (wbs) out of that address.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The web UI's login path on a server started on new core data: the first-time setup, the login
 * with the password the start printed, a wrong password and the lockout, the password change,
 * logout, closing a session and the error page.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginPathTest {
    /**
     * Every client from browser() connects to this port.
     */
    private static int port;
    /**
     * Read from the start's output; it exists only because the data directory was wiped before the
     * start.
     */
    private static String printedPassword;

    @BeforeAll
    static void start() throws Exception {
        // Set before startOnNewData, which hands the port to the server through a system property.
        port = Http.freePort();
        printedPassword = startOnNewData(port);
    }

    /** Starts the server on the port with new core data, as on a new base directory; the administrator's printed password. */
    static String startOnNewData(int port) throws Exception {
        // The address and port must be set before CoreApp.start; the tests then reach the server
        // only through Http clients on this port.
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        // Without wiping the data, the start would find existing core data and print no new
        // administrator, and the pattern below would find nothing.
        CJFileUtils.delete(CJProductDirectories.getDataDir());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The buffer captures everything printed during the start, with autoflush on; the finally
        // block restores the console even if the start throws.
        System.setOut(new PrintStream(printed, true));
        try {
            CoreApp.start();
        } finally {
            System.setOut(out);
        }
        // Captures the non-space run after the quoted name: output containing "administrator" with
        // password Ab3x yields Ab3x. On failure the assertion shows all the captured output.
        Matcher m = Pattern.compile("\"administrator\" with password (\\S+)").matcher(printed.toString());
        assertTrue(m.find(), printed.toString());
        return m.group(1);
    }

    @AfterAll
    static void stop() {
        CoreApp.stop();
    }

    /** What the pages' script sends for a password (CJMaker.makeString). */
    static String encoded(String password) {
        // Each char becomes four lowercase hex digits of its UTF-16 value, so "ab" becomes
        // "00610062" and the result is four times the length.
        StringBuilder out = new StringBuilder();
        for (char c : password.toCharArray())
            out.append(String.format("%04x", (int) c));
        return out.toString();
    }

    /**
     * Each call gives a separate client; the tests use a new one wherever a login must not share
     * an earlier client's state.
     */
    private static Http browser() {
        return new Http(port);
    }

    /** Logs in through the login page; the answer to the login form. */
    private static HttpResponse<String> login(Http http, String user, String password) throws Exception {
        // Reading the login page first checks that it carries the encoding script and does what a
        // browser does before posting.
        assertTrue(http.get("/~index").body().contains("CJMaker.makeString"));
        return http.post("/?language=en", "name", user, "pass", encoded(password), "touchscr", "false");
    }

    /** The error page that a refused login leads to, with its texts. */
    private static String refusal(String user, String password) throws Exception {
        Http http = browser();
        HttpResponse<String> answer = login(http, user, password);
        // A missing Location header becomes "", so the assertion fails and shows the location and
        // body instead of throwing.
        String location = answer.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("/_common/lvl5/failuremessage.jsp"), location + " " + answer.body());
        // Keeps only the path from "/_common" on, since the client is given paths, not full
        // addresses.
        return http.get(location.substring(location.indexOf("/_common"))).body();
    }

    /** The main page the login leads to. */
    private static String mainPage(HttpResponse<String> login) {
        // A successful login answers 302 to main.jsp with the session id; the path part is
        // returned for a later get or wbs().
        assertEquals(302, login.statusCode(), login.body());
        String location = login.headers().firstValue("Location").orElseThrow();
        assertTrue(location.contains("/_common/lvl5/main.jsp?wbs="), location);
        return location.substring(location.indexOf("/_common"));
    }

    private static String wbs(String mainPage) {
        // The id is the digits after "wbs=": for ".../main.jsp?wbs=42" this returns "42".
        Matcher m = Pattern.compile("wbs=(\\d+)").matcher(mainPage);
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * Must run first: before the setup the index page links to the setup form, and later tests log
     * in as the installer created here.
     */
    @Test
    @Order(1)
    void firstTimeSetupMakesTheInstallerAndThenShowsTheLogin() throws Exception {
        Http http = browser();
        assertTrue(http.get("/~index").body().contains("/_common/lvl5/startup_form.jsp?language=en"));
        // a setup refused (no operator name) leaves nothing behind: the corrected form sets up
        assertTrue(setup(http, "").body().contains("id=\"failure\""));
        HttpResponse<String> setup = setup(http, "installer");
        assertEquals(302, setup.statusCode(), setup.body());
        assertTrue(setup.headers().firstValue("Location").orElseThrow().endsWith("/~index"));
        // "2" is the dateFormat value that setup() posts.
        assertEquals("2", CoreDatabaseServer.getNodeValue("/trees/config/system/date_format"));
        // the installer starts where the setup put it
        Http installer = browser();
        // Proves the installer was created with the posted password and starts at the network
        // tree.
        assertTrue(installer.get(mainPage(login(installer, "installer", "inst-pass1"))).body().contains("data-path=\"/trees/network\""));
        // the setup is done: another is refused, and the form keeps the operator entered
        assertTrue(setup(http, "bob").body().contains("name=\"userId\" value=\"bob\""));
        // after a restore from backup the login leads to the form again, with the operator logged in; its setup ends the restore
        Files.writeString(new File(CJProductDirectories.getDataDir(), "restore_mode").toPath(), "");
        String restore = login(http, "installer", "inst-pass1").headers().firstValue("Location").orElseThrow();
        assertTrue(http.get(restore.substring(restore.indexOf("/_common"))).body().contains("name=\"userId\" value=\"installer\""), restore);
        // This setup must succeed, because later tests log in as the installer and expect the main
        // page.
        assertEquals(302, setup(http, "installer").statusCode());
    }

    /**
     * Only the operator name varies; the password is encoded the way login() encodes it.
     */
    private static HttpResponse<String> setup(Http http, String userId) throws Exception {
        return http.post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en",
                "systemName", "Plant", "dateFormat", "2", "timeFormat", "0", "userId", userId, "password", encoded("inst-pass1"));
    }

    @Test
    @Order(2)
    void administratorLogsInWithThePrintedPasswordAtItsStartLocation() throws Exception {
        Http http = browser();
        // Uses the password parsed from the start's output.
        String page = http.get(mainPage(login(http, "administrator", printedPassword))).body();
        assertTrue(page.contains("data-login=\"administrator\""), page);
        assertTrue(page.contains("data-path=\"/trees/geographic\">Plant</div>"), page);
    }

    @Test
    @Order(3)
    void aWrongPasswordIsRefusedAndThePolicyLocksOutAfterTheLimit() throws Exception {
        // The privilege string "*" is passed as it stands.
        Operator.addOperator("lena", "Lena", "lena-pass1".toCharArray(), "*");
        // The policy is still off here, so this refusal shows only the wrong-password message.
        String wrong = refusal("lena", "wrong");
        assertTrue(wrong.contains(">The login failed.<") && wrong.contains(">The operator name or the password is wrong.<"), wrong);
        // The policy is switched on with a limit of two attempts; the finally block switches it
        // off again so later logins are not locked out.
        CoreDatabaseServer.putNode(PasswordPolicyManager.POLICY_PATH + "/enabled", "true");
        CoreDatabaseServer.putNode(PasswordPolicyManager.POLICY_PATH + "/lockout_attempts", "2");
        try {
            // Its answer is ignored; only the failed attempt matters.
            login(browser(), "lena", "wrong");
            // the limit is reached: the right password is refused too
            String locked = refusal("lena", "lena-pass1");
            assertTrue(locked.contains(">This account has been locked after too many failed logins.<"), locked);
        } finally {
            CoreDatabaseServer.putNode(PasswordPolicyManager.POLICY_PATH + "/enabled", "false");
        }
    }

    @Test
    @Order(4)
    void aChangedPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        Operator.addOperator("max", "Max", "max-pass1".toCharArray(), "*");
        Http http = browser();
        String wbs = wbs(mainPage(login(http, "max", "max-pass1")));
        // The change-password page, opened with the session id, shows the logged-in operator's
        // name.
        assertTrue(http.get("/_common/lvl5/util/changepassword.jsp?wbs=" + wbs).body().contains("value=\"max\""));
        HttpResponse<String> changed = http.post("/_common/servlet/lvl5/changepassword", "user", "max", "pass", encoded("max-pass2"));
        assertEquals(302, changed.statusCode(), changed.body());
        // the answer logs in with the new password
        String again = changed.headers().firstValue("Location").orElseThrow();
        mainPage(browser().get(again.substring(again.indexOf("/?"))));
        mainPage(login(browser(), "max", "max-pass2"));
        // orElse("") treats an answer without a Location header as refused as well.
        assertFalse(login(browser(), "max", "max-pass1").headers().firstValue("Location").orElse("").contains("main.jsp"));
    }

    @Test
    @Order(5)
    void afterTheLogoutTheMainPageIsNoLongerShown() throws Exception {
        Http http = browser();
        String main = mainPage(login(http, "installer", "inst-pass1"));
        // The logout is tied to the session by the wbs taken from the main page's address.
        HttpResponse<String> logout = http.get("/_common/servlet/lvl5/logout?wbs=" + wbs(main) + "&menuaction=true");
        assertEquals(302, logout.statusCode());
        // Same client, same main-page address: without the data-login marker the page no longer
        // belongs to a logged-in session.
        assertFalse(http.get(main).body().contains("data-login"));
    }

    @Test
    @Order(6)
    void aClosedSessionNoLongerShowsTheMainPage() throws Exception {
        Http http = browser();
        String main = mainPage(login(http, "installer", "inst-pass1"));
        assertTrue(http.get(main).body().contains("data-login=\"installer\""));
        // closesession takes the session id as usid and answers 200.
        assertEquals(200, http.get("/_common/servlet/lvl5/closesession?usid=" + wbs(main)).statusCode());
        assertFalse(http.get(main).body().contains("data-login"));
    }

    @Test
    @Order(7)
    void anUnknownPathShowsTheErrorPage() throws Exception {
        HttpResponse<String> response = browser().get("/no/such/page.html");
        assertEquals(404, response.statusCode());
        assertTrue(response.body().contains("The page /no/such/page.html was not found."), response.body());
    }

    @Test
    @Order(8)
    void anOperatorWithoutTheDiscoveryPrivilegeDeletesNoDiscoveredNode() throws Exception {
        // "103" is passed as it stands; the test expects it to lack the privilege the discovery
        // command needs.
        Operator.addOperator("vera", "Vera", "vera-pass1".toCharArray(), "103");
        // Type and last-scan markers make this node one the "delete unused" command could act on.
        CoreDatabaseServer.putNode("/trees/geographic/net13", "Network 13");
        CoreDatabaseServer.putNode("/trees/geographic/net13/~nodetype", "202");
        CoreDatabaseServer.putNode("/trees/geographic/net13/~lastscan", "1");
        Http http = browser();
        String wbs = wbs(mainPage(login(http, "vera", "vera-pass1")));
        // Moves the session to the geographic tree under lcount 2, so the discovery command runs
        // at that location.
        http.get("/~abspath/trees/geographic?wbs=" + wbs + "&lcount=2");
        String answer = http.get("/_common/servlet/lvl5/discovery?wbs=" + wbs + "&command=discovery%20delete%20unused").body();
        // The unchanged value proves the node survived the refused command.
        assertEquals("Network 13", CoreDatabaseServer.getNodeValue("/trees/geographic/net13"));
        assertTrue(answer.contains("You must have the privilege"), answer);
    }
}
