/*
 * Starts a server on new core data, completes the startup form with the installer account, and
 * adds a properties page named "secret" that asks for privilege 207. It then logs in an operator
 * created with the privilege string "103". The test checks that the action set for the geographic
 * tree offers the "view" facet but not "secret". The server is stopped whatever the outcome.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;

import org.junit.jupiter.api.Test;

/** The web UI's login of an operator that holds some privileges only, on a server started on new core data. */
class FacetPrivilegeTest {
    @Test
    void anOperatorWithSomePrivilegesLogsInAndSeesOnlyThePagesItMayView() throws Exception {
        int port = Http.freePort();
        LoginPathTest.startOnNewData(port);
        try {
            new Http(port).post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant",
                    "dateFormat", "2", "timeFormat", "0", "userId", "inst", "password", LoginPathTest.encoded("inst-pass1"));
            // beside the properties page "view", which names no privilege, a page that asks for privilege 207
            String secret = "/defs/actions/properties/main/default/secret";
            // The page is added directly as nodes under the properties actions: its value is the
            // JSP it shows, with a node type and a view privilege beneath it.
            CoreDatabaseServer.putNode(secret, "/_common/lvl5/default_area_graphic.jsp");
            CoreDatabaseServer.putNode(secret + "/~nodetype", "45");
            CoreDatabaseServer.putNode(secret + "/~privview", "207");
            Operator.addOperator("viewer1", "Viewer", "view-pass1".toCharArray(), "103");

            Http http = new Http(port);
            String wbs = http.login("viewer1", "view-pass1");
            assertTrue(http.get("/_common/lvl5/main.jsp?wbs=" + wbs).body().contains("data-login=\"viewer1\""));
            // The tree is visited before the action set is asked for, using the same wbs and
            // lcount on both requests.
            http.get("/~abspath/trees/geographic?wbs=" + wbs + "&lcount=2");
            String actionSet = http.get("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=2&asid=-1").body();
            assertTrue(actionSet.contains("new DisplayFacet('view'"), actionSet);
            assertFalse(actionSet.contains("new DisplayFacet('secret'"), actionSet);
        } finally {
            // The stop sits in a finally block so that a failed assertion still shuts the server
            // down before other tests start their own.
            CoreApp.stop();
        }
    }
}
