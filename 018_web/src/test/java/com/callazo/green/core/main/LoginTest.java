/*
 * Starts CoreApp once for the class without wiping data, adds three operators and writes a test
 * JSP into the webroot; the tests, in no set order, share that server and those operators. They
 * exercise the container's form login at /operator/ through j_security_check, a WAR add-on guarded
 * by a role, the root login against a password stored in the core database, a second login from a
 * logged-in client, a login post without a name, and single sign-on with its audit log entries.
 * Each test makes its own Http clients, so the sessions do not carry over from one test to
 * another.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.webserver.AddOn;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Logins through the web server started by CoreApp, checked against the core's operators. */
class LoginTest {
    /** A page of the test that uses the server's single sign-on the way the web UI does. */
    private static final String SSO_PAGE = "<%@ page import=\"com.callazo.green.tomcat.security.*\" %><%"
            + "SingleSignOnAccess sso = SingleSignOnSupport.getAccessor();"
            + "String action = request.getParameter(\"action\");"
            + "if (\"login\".equals(action)) {"
            + "  try { sso.login(request, request.getParameter(\"user\"), request.getParameter(\"pass\")); out.print(\"ok\"); }"
            + "  catch (com.callazo.green.common.CJException e) { out.print(\"refused \" + e.getErrorNumber()); }"
            + "} else if (\"logout\".equals(action)) { sso.logout(request); out.print(\"out\"); }"
            + "else { CJPrincipal p = sso.getPrincipal(request); out.print(p == null ? \"none\" : p.getName()); }"
            + "%>";

    /**
     * Every Http client in the class connects to this port.
     */
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // an add-on a former run left behind would start with the server
        Files.deleteIfExists(new File(CJProductDirectories.getBaseDir(), "webserver/webapps/secure.war").toPath());
        // The address and port properties are set before CoreApp.start.
        port = Http.freePort();
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        CoreApp.start();
        // The first and third operators get the same privilege string, but the third has it scoped
        // under site1; the WAR test expects only the first to be admitted.
        Operator.addOperator("olga", "Olga", "secret-1".toCharArray(), "207");
        Operator.addOperator("pete", "Pete", "secret-2".toCharArray());
        Operator.addOperator("rita", "Rita", "secret-3".toCharArray(), "207@/trees/geographic/site1");
        // Written after the start into the webroot, so the server serves it as /sso.jsp.
        Files.writeString(new File(CJProductDirectories.getWebrootDir(), "sso.jsp").toPath(), SSO_PAGE);
    }

    @AfterAll
    static void stop() {
        CoreApp.stop();
    }

    private static HttpResponse<String> formLogin(Http http, String user, String password) throws Exception {
        // The GET comes first so the container answers with its login form and keeps the requested
        // page to return to after j_security_check.
        assertTrue(http.get("/operator/").body().contains("j_security_check"));
        HttpResponse<String> response = http.post("/operator/j_security_check", "j_username", user, "j_password", password);
        if (response.statusCode() == 302) // as a browser does, go back to the page asked for
            assertEquals(200, http.get("/operator/").statusCode());
        return response;
    }

    @Test
    void formLoginRefusesAWrongPasswordWithItsMessageAndAdmitsTheRightOne() throws Exception {
        Http http = new Http(port);
        HttpResponse<String> refused = formLogin(http, "olga", "wrong");
        // The refused post answers with the form again, carrying the login error text.
        assertTrue(refused.body().contains("data-key=\"LOGIN_ERROR\">Login failed: invalid login name or password."), refused.body());

        // The same client then succeeds, so an earlier failure does not block the right password.
        HttpResponse<String> admitted = formLogin(http, "olga", "secret-1");
        assertEquals(302, admitted.statusCode());
        // The redirect goes back to /operator/, the page asked for before the login.
        assertTrue(admitted.headers().firstValue("Location").orElse("").endsWith("/operator/"));
        assertTrue(http.get("/operator/index.html").body().contains("Operator area"));
    }

    @Test
    void aWarWithFormLoginAdmitsOperatorsHoldingItsRoleAtTheGeographicRoot() throws Exception {
        // role "privilege207": the operator must hold privilege 207 at $geo
        String webXml = "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">"
                + "<security-constraint><web-resource-collection><web-resource-name>all</web-resource-name>"
                + "<url-pattern>/private/*</url-pattern></web-resource-collection>"
                + "<auth-constraint><role-name>privilege207</role-name></auth-constraint></security-constraint>"
                + "<security-role><role-name>privilege207</role-name></security-role>"
                + "<login-config><auth-method>FORM</auth-method><form-login-config><form-login-page>/login.html</form-login-page>"
                + "<form-error-page>/login.html</form-error-page></form-login-config></login-config></web-app>";
        // The WAR is written to the server's webapps directory as secure.war and served under
        // /secure; start() deletes a leftover copy.
        TomcatServer server = TomcatServerSingleton.get();
        // After the target file, entry names and their contents alternate.
        File war = Archives.zip(new File(server.getWebAppsDir(), "secure.war"), "WEB-INF/web.xml", webXml,
                "login.html", "secure login", "private/data.txt", "private data");
        server.deployAddOn(war);
        try {
            // An unauthenticated request for a protected path gets the form-login page,
            // login.html, whose content is "secure login".
            assertEquals("secure login", new Http(port).get("/secure/private/data.txt").body());

            Http olga = new Http(port);
            formLogin(olga, "olga", "secret-1");
            assertEquals("private data", olga.get("/secure/private/data.txt").body());

            Http rita = new Http(port);
            formLogin(rita, "rita", "secret-3");
            // The operator is authenticated but lacks the role, so the container answers 403
            // instead of showing the login page.
            assertEquals(403, rita.get("/secure/private/data.txt").statusCode());
        } finally {
            // Removing the add-on in finally keeps it from staying deployed when an assertion
            // fails.
            for (AddOn addOn : server.getAddOns()) {
                if (addOn.getName().equals("secure"))
                    server.removeAddOn(addOn, true);
            }
        }
    }

    @Test
    void theRootLoginIsCheckedAgainstTheHierarchicalServerPassword() throws Exception {
        // The root login is checked against this stored value, not against an operator's password.
        CoreDatabaseServer.putNode("/trees/config/system/hierserv/password", "hs-pass");
        Http wrong = new Http(port);
        assertTrue(formLogin(wrong, "root", "secret-1").body().contains("data-key=\"LOGIN_ERROR\""));
        Http http = new Http(port);
        assertEquals(302, formLogin(http, "root", "hs-pass").statusCode());
        assertTrue(http.get("/operator/index.html").body().contains("Operator area"));
    }

    @Test
    void aSecondLoginFromALoggedInBrowserIsBlocked() throws Exception {
        Http http = new Http(port);
        assertEquals(302, formLogin(http, "olga", "secret-1").statusCode());
        // The client is still logged in as the first operator when it posts a second login.
        HttpResponse<String> duplicate = http.post("/operator/j_security_check", "j_username", "pete", "j_password", "secret-2");
        assertTrue(duplicate.body().contains("data-key=\"DUPLICATE_LOGIN\""), duplicate.body());
        assertTrue(duplicate.body().contains("Logged in as olga"), duplicate.body());
    }

    @Test
    void aLoginPostWithoutUserNameShowsTheLoginPage() throws Exception {
        // The realm returns early for a missing name; the error page must still be shown.
        Http http = new Http(port);
        // The GET first gives the client a login form to post back to.
        http.get("/operator/");
        HttpResponse<String> response = http.post("/operator/j_security_check", "j_password", "x");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("j_security_check"), response.body());
    }

    @Test
    void singleSignOnLoginAndLogoutAreAudited() throws Exception {
        File auditLog = new File(CJProductDirectories.getDataDir(), "audit.log");
        // Counts the log's existing lines so that only lines added by this test are checked; 0 if
        // the log does not exist yet.
        long before = auditLog.exists() ? Files.readAllLines(auditLog.toPath()).size() : 0;
        Http http = new Http(port);
        // The wrong password is refused with the error number the page prints.
        assertEquals("refused 1017", http.get("/sso.jsp?action=login&user=pete&pass=bad").body().trim());
        assertEquals("ok", http.get("/sso.jsp?action=login&user=pete&pass=secret-2").body().trim());
        assertEquals("pete", http.get("/sso.jsp").body().trim());
        assertEquals("out", http.get("/sso.jsp?action=logout").body().trim());
        assertEquals("none", http.get("/sso.jsp").body().trim());

        // Audit fields are tab-separated, so "\tpete\t" matches only that operator's lines.
        List<String> pete = Files.readAllLines(auditLog.toPath()).stream().skip(before)
                .filter(line -> line.contains("\tpete\t")).collect(Collectors.toList());
        // Exactly one login and one logout entry are expected; the refused attempt adds no login
        // line.
        assertEquals(1, pete.stream().filter(line -> line.contains("\tWeb Login from addr=127.0.0.1\t")).count(), pete.toString());
        assertEquals(1, pete.stream().filter(line -> line.contains("\tWeb Logout (explicit)\t")).count(), pete.toString());
    }
}
