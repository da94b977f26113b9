package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The numbered errors the error poll of the web UI sends are shown with their texts
 * (MessageLanguageResource), not their keys.
 */
class ErrorTextsTest {
    @AfterAll
    static void stop() {
        CoreApp.stop();
    }

    @Test
    void aRefusedViewAssignmentAndAFileOutsideTheInstallationArePolledWithTheirTexts() throws Exception {
        int port = Http.freePort();
        String printedPassword = LoginPathTest.startOnNewData(port);
        Http http = new Http(port);
        http.post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant", "dateFormat", "2",
                "timeFormat", "0", "userId", "installer", "password", LoginPathTest.encoded("inst-pass1"));
        String wbs = http.login("administrator", printedPassword);
        String path = "/trees/geographic/h45ahu";
        CoreDatabaseServer.putNode(path, "");
        CoreDatabaseServer.putNode(path + "/action-set/~definition", "/defs/actionsets/location");
        http.get("/~abspath" + path + "?page=/_common/lvl5/tools/assignviews.jsp&wbs=" + wbs + "&lcount=1");
        File none = new File(CJProductDirectories.getWebrootDir(), "_common/lvl5/h45_none.jsp");
        String change = "<CHANGES id=\"views\"><ROW id=\"new1\" action=\"added\"><VALUE id=\"viewFilepath\">" + none.getAbsolutePath()
                + "</VALUE><VALUE id=\"displayName\">None</VALUE><VALUE id=\"actionType\">view</VALUE></ROW></CHANGES>";
        message(http, wbs, "primitive", "<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"views\"><![CDATA[" + change + "]]></P></PRIMITIVE_SUBMIT>");
        String polled = message(http, wbs, "errormanager", "<POLL/>");
        assertTrue(polled.contains("The view assignment could not be changed."), polled);
        http.get("/_common/servlet/lvl5/filebrowser?wbs=" + wbs + "&filename=/etc/hostname");
        polled = message(http, wbs, "errormanager", "<POLL/>");
        assertTrue(polled.contains("Access denied: the file is outside of the installation directory."), polled);
    }

    /** Sends one message to a registrant of the views page's realm; the reply bundle. */
    private static String message(Http http, String wbs, String registrant, String body) throws Exception {
        String bundle = "<MESSAGES realmId=\"views\"><MESSAGE messageTypeId=\"" + registrant + "\" consumerId=\"c\" messageId=\"1\"><BODY>"
                + body + "</BODY></MESSAGE></MESSAGES>";
        return http.client.send(HttpRequest.newBuilder(URI.create(http.base + "/_common/servlet/msg?wbs=" + wbs))
                .header("User-Agent", Http.BROWSER).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(bundle)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
