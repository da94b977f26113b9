/*
 * Starts one server for the whole class, logs in as the administrator, and writes a JSP page into
 * the webroot. The page binds primitives, a set definition and an XML data source to a message
 * realm. The static fields carry the port, client, session id, the new operator's node and the
 * rendered page across the tests. The tests run in their @Order sequence and depend on it: each
 * one reads node values and update state left by the previous ones. They reach the server through
 * the message servlet, the data set servlet and, directly, the value binders and associators.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.coreaccess.valuebinders.CcnAddressingValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.PasswordValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SNVTValueBinder;
import com.callazo.green.web.tools.UpdateableAssignedViewSelectionDatasource;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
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
 * Live data on a started server, logged in as the administrator: the primitives of
 * a page of the system (its message realm, primitive and xml tags) are read, written and
 * refused through the message servlet, a changed node comes with the next update, pending user
 * errors come once, and the data set servlet answers with a data set.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LiveDataTest {
    private static final String DATE_FORMAT = "/trees/config/system/date_format";
    private static final String SNVT_ENTRY = "/trees/geographic/lon/nv1";
    private static final String NOTE = "/trees/geographic/note";
    /**
     * Set once in start and read by every test; wbsId is the browser session id that every servlet
     * call passes back.
     */
    private static int port;
    private static Http http;
    private static String wbsId;
    /**
     * The path of lena's operator node, kept so the password test can check the node's own value.
     */
    private static String lenaNode;
    /**
     * The rendered test page, kept so the script and subscription checks in test 9 can read it
     * without fetching it again.
     */
    private static String shown;

    @BeforeAll
    static void start() throws Exception {
        port = Http.freePort();
        // The returned string is used as the administrator's password for the login below.
        String printedPassword = LoginPathTest.startOnNewData(port);
        http = new Http(port);
        http.post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant", "dateFormat", "2",
                "timeFormat", "0", "userId", "installer", "password", LoginPathTest.encoded("inst-pass1"));
        http.get("/~index");
        // The reply is read without following redirects, so its Location header holds the wbs of
        // the new browser session.
        HttpResponse<String> login = http.post("/?language=en", "name", "administrator", "pass", LoginPathTest.encoded(printedPassword), "touchscr", "false");
        String location = login.headers().firstValue("Location").orElseThrow();
        Matcher w = Pattern.compile("wbs=(\\d+)").matcher(location);
        assertTrue(w.find(), login.body());
        wbsId = w.group(1);
        // The path is cut from "/_common" onward so it can be resolved against the client's own
        // base; a Location without "/_common" would make substring throw.
        http.get(location.substring(location.indexOf("/_common")));
        Operator.addOperator("lena", "Lena", "lena-pass1".toCharArray(), "*");
        String operatorNode;
        // The session is opened only to resolve lena's node path and is closed in finally even if
        // the lookup fails.
        CoreDataSession cs = CoreDataSession.open();
        try {
            operatorNode = lenaNode = Operator.getOperator("lena").getNode(cs).getPath();
        } finally {
            cs.close();
        }
        // a protocol mapping entry of the location whose SNVT index names its SNVT by the entry's list and record
        CoreDatabaseServer.putNode(SNVT_ENTRY + "/snvt", "0");
        CoreDatabaseServer.putNode(SNVT_ENTRY + "/list", "snvts");
        CoreDatabaseServer.putNode(SNVT_ENTRY + "/rec", "temp");
        CoreDatabaseServer.putNode("/trees/geographic/snvts/temp", "");
        CoreDatabaseServer.putNode(NOTE, "first");
        // a page of the system with a message realm and the primitives it shows, binding its location's data first
        File page = new File(CJProductDirectories.getBaseDir(), "webroot/_common/lvl5/livedata_test.jsp");
        Files.writeString(page.toPath(), "<%@ taglib uri=\"/WEB-INF/green.tld\" prefix=\"g\" %>"
                + "<%@ include file=\"/_common/lvl5/includes/binders.jsp\" %>\n"
                + "<g:messagerealm realmid=\"page1\"><g:messageregistrant registrantid=\"primitive\"/>"
                + "<g:messagedefinition subscriberid=\"sub1\" message=\"changes\" messagetypeid=\"primitive\" consumerid=\"prims\"/></g:messagerealm>\n"
                + "<g:primitive primname=\"" + DATE_FORMAT + "\" primid=\"dateformat\" editable=\"true\"/>\n"
                + "<g:primitive primname=\"" + operatorNode + "/password\" primid=\"lenapass\" editable=\"true\" valuebinder=\""
                + PasswordValueBinder.class.getName() + "\"/>\n"
                + "<g:primitive primname=\"" + SNVT_ENTRY + "/snvt\" primid=\"snvt\" editable=\"true\" valuebinder=\""
                + SNVTValueBinder.class.getName() + "\"/>\n"
                + "<g:primitive primname=\"" + NOTE + "\" primid=\"note\" editable=\"true\"/>\n"
                + "<g:setdefinition primname=\"/trees/geographic/nosuch\" primid=\"nosuchset\" attribnamekey=\"referencename\" attribnamedisplay=\"displayname\"/>\n"
                + "<g:xml datasourceid=\"views\" primname=\"/trees/geographic\" editable=\"true\" datasourceclass=\""
                + UpdateableAssignedViewSelectionDatasource.class.getName() + "\"></g:xml>\n");
        // Showing the location through this page renders the realm and the primitives with their
        // control ids, which the message tests refer to by primid.
        HttpResponse<String> arrived = http.get("/~abspath/trees/geographic?page=/_common/lvl5/livedata_test.jsp&wbs=" + wbsId + "&lcount=1");
        shown = arrived.body();
        assertEquals(200, arrived.statusCode(), shown);
        assertTrue(shown.contains("var page1= new MessageRealm(\"page1\""), shown);
        assertTrue(shown.contains("new PrimitiveXml(\"views\""), shown);
    }

    @AfterAll
    static void stop() {
        CoreApp.stop();
    }

    /** Sends one message to the primitive registrant of the page's realm; the reply bundle. */
    private static String message(String body) throws Exception {
        // The type and consumer ids match the page's registrant "primitive" and its consumer
        // "prims", so the realm routes the message to the page's primitives.
        return bundle("<MESSAGE messageTypeId=\"primitive\" consumerId=\"prims\" messageId=\"1\"><BODY>" + body + "</BODY></MESSAGE>");
    }

    /** Sends the messages in one bundle of the page's realm; the reply bundle. */
    private static String bundle(String messages) throws Exception {
        String bundle = "<MESSAGES realmId=\"page1\">" + messages + "</MESSAGES>";
        // The request is sent through the shared client, so it carries the session cookies. The
        // XML body is posted as text/xml instead of being form-encoded by post().
        HttpResponse<String> reply = http.client.send(HttpRequest.newBuilder(URI.create(http.base + "/_common/servlet/msg?wbs=" + wbsId))
                .header("User-Agent", Http.BROWSER).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(bundle)).build(), HttpResponse.BodyHandlers.ofString());
        return reply.body();
    }

    @Test
    @Order(1)
    void theUpdateReadsThePageValuesFromTheNodes() throws Exception {
        // The first update's reply is discarded; the node change made after it is what the next
        // update must report.
        message("<PRIMITIVE_UPDATE firstUpdate=\"true\" getFieldValues=\"true\"/>");
        CoreDatabaseServer.putNode(DATE_FORMAT, "3");
        String reply = message("<PRIMITIVE_UPDATE getFieldValues=\"true\"/>");
        assertTrue(reply.contains("consumerId=\"prims\""), reply);
        assertTrue(reply.contains("window.updatePrimitive(\"dateformat\", \"dateformat_ctrlid1\", \"3\")"), reply);
        // Here updateFinished carries 1 with the one changed primitive; in the next test it
        // carries 0 when nothing changed.
        assertTrue(reply.contains("window.updateFinished(1);"), reply);
    }

    @Test
    @Order(2)
    void onlyAChangedNodeComesWithTheNextUpdate() throws Exception {
        // This relies on test 1 having already delivered "3", so an update with no node change
        // sends no primitive.
        String unchanged = message("<PRIMITIVE_UPDATE getFieldValues=\"true\"/>");
        assertFalse(unchanged.contains("updatePrimitive"), unchanged);
        assertTrue(unchanged.contains("window.updateFinished(0);"), unchanged);
        CoreDatabaseServer.putNode(DATE_FORMAT, "0");
        String reply = message("<PRIMITIVE_UPDATE getFieldValues=\"true\"/>");
        assertTrue(reply.contains("window.updatePrimitive(\"dateformat\", \"dateformat_ctrlid1\", \"0\")"), reply);
    }

    @Test
    @Order(3)
    void aSubmittedValueIsWrittenAndAudited() throws Exception {
        String reply = message("<PRIMITIVE_SUBMIT cjDoCommit=\"true\" auditlog=\"Relabelled the lobby\"><P id=\"dateformat\"><![CDATA[1]]></P></PRIMITIVE_SUBMIT>");
        assertTrue(reply.contains("frameManager.postComplete();"), reply);
        assertTrue(reply.contains("Pb.find(\"dateformat\").clearChanged();"), reply);
        assertTrue(CoreDatabaseServer.getNodeValue(DATE_FORMAT).equals("1"), CoreDatabaseServer.getNodeValue(DATE_FORMAT));
        // The audit line records the user, the page's location and the text given in auditlog,
        // separated by tabs.
        assertTrue(Files.readString(AuditLog.getAuditFile().toPath()).contains("\tadministrator\t/trees/geographic\tRelabelled the lobby\t"));
    }

    @Test
    @Order(4)
    void aPasswordFailingThePolicyIsRefusedWithItsMessageAndOneSetIsTheOperators() throws Exception {
        // With the policy on and a minimum length of 8, the two-character "ab" fails it.
        CoreDatabaseServer.putNode(PasswordPolicyManager.POLICY_PATH + "/enabled", "true");
        CoreDatabaseServer.putNode(PasswordPolicyManager.POLICY_PATH + "/min_length", "8");
        try {
            String reply = message("<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"lenapass\"><![CDATA[ab]]></P></PRIMITIVE_SUBMIT>");
            assertTrue(reply.contains("window.showInvalidPasswordMessage("), reply);
            assertTrue(reply.contains("frameManager.postInvalid();"), reply);
            assertFalse(reply.contains("frameManager.postComplete();"), reply);
        } finally {
            // Only "enabled" is reset, so min_length stays at 8 in the node store for the later
            // tests.
            CoreDatabaseServer.putNode(PasswordPolicyManager.POLICY_PATH + "/enabled", "false");
        }
        // the policy off, the password is the operator's: it logs in, the old one no longer, and the node keeps none
        message("<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"lenapass\"><![CDATA[lena-pass2]]></P></PRIMITIVE_SUBMIT>");
        // This call must not throw: the submitted password has become lena's login password.
        Operator.getOperator("lena", "lena-pass2", false, null);
        assertThrows(CJException.class, () -> Operator.getOperator("lena", "lena-pass1", false, null));
        // After the change, the password node itself holds the empty string.
        assertEquals("", CoreDatabaseServer.getNodeValue(lenaNode + "/password"));
    }

    @Test
    @Order(5)
    void aMessageToAnUnknownRegistrantLeavesTheOthersOfTheBundleAndAUserErrorIsSentOnce() throws Exception {
        // The error is queued on the administrator's session before the poll, so the errormanager
        // message has something to deliver.
        UserSession.findSession(Integer.parseInt(wbsId)).notifyUserOfError(3045, "detail of the error");
        String messages = "<MESSAGE messageTypeId=\"nosuch\" consumerId=\"x\" messageId=\"1\"><BODY><ANY/></BODY></MESSAGE>"
                + "<MESSAGE messageTypeId=\"errormanager\" consumerId=\"errors\" messageId=\"2\"><BODY><POLL/></BODY></MESSAGE>";
        String reply = bundle(messages);
        assertFalse(reply.contains("consumerId=\"x\""), reply);
        assertTrue(reply.contains("consumerId=\"errors\""), reply);
        assertTrue(reply.contains("detail=\"detail of the error\""), reply);
        // Sending the same bundle again returns no USER_ERROR, so a queued error is delivered only
        // once.
        assertFalse(bundle(messages).contains("USER_ERROR"));
    }

    @Test
    @Order(6)
    void theDataSetServletAnswersWithTheDataSetAsXml() throws Exception {
        // The id is the datasourceid of the page's xml tag, so the servlet answers with that data
        // source's data set.
        HttpResponse<String> reply = http.get("/_common/servlet/lvl5/cjxml?wbs=" + wbsId + "&id=views");
        assertTrue(reply.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"), reply.body());
        assertTrue(reply.body().contains("defaultClone"), reply.body());
    }

    @Test
    @Order(7)
    void aSnvtIndexPointsItsDefinitionAndTargetAtTheEntrysSnvtAndZeroAtNone() throws Exception {
        // Submitting 39 through the SNVT binder writes the index and points both ~definition and
        // ~target at the path built from the entry's list "snvts" and record "temp".
        message("<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"snvt\"><![CDATA[39]]></P></PRIMITIVE_SUBMIT>");
        assertEquals("39", CoreDatabaseServer.getNodeValue(SNVT_ENTRY + "/snvt"));
        assertEquals("/trees/geographic/snvts/temp", CoreDatabaseServer.getNodeValue(SNVT_ENTRY + "/snvt/~definition"));
        assertEquals("/trees/geographic/snvts/temp", CoreDatabaseServer.getNodeValue(SNVT_ENTRY + "/snvt/~target"));
        message("<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"snvt\"><![CDATA[0]]></P></PRIMITIVE_SUBMIT>");
        // Submitting index 0 empties ~target.
        assertEquals("", CoreDatabaseServer.getNodeValue(SNVT_ENTRY + "/snvt/~target"));
    }

    @Test
    @Order(8)
    void anEmptyValueIsSubmittedAndWritten() throws Exception {
        // The P element has no text, yet the submit completes and replaces "first" with the empty
        // string.
        String reply = message("<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"note\"></P></PRIMITIVE_SUBMIT>");
        assertTrue(reply.contains("frameManager.postComplete();"), reply);
        assertEquals("", CoreDatabaseServer.getNodeValue(NOTE));
    }

    @Test
    @Order(9)
    void aSubscriptionIsDefinedAsOneAndAFailedSetDefinitionClosesItsScript() {
        assertTrue(shown.contains("page1.addSubscriptionDefinition(new MessageDefinition(\"changes\", \"sub1\""), shown);
        // Both splits use limit -1, so each array's length is one more than the number of
        // occurrences; equal lengths mean every opening <script has its closing tag, even around
        // the set definition whose node does not exist.
        assertEquals(shown.split("<script", -1).length, shown.split("</script>", -1).length, shown);
    }

    @Test
    @Order(10)
    void aValidRouterDeviceIdIsStoredOnTheBuiltInRouter() throws Exception {
        String router = "/trees/network/ip/router";
        CoreDatabaseServer.putNode(router + "/~nodetype", "233");
        // The device id holds two parts separated by a colon; the check below expects only the
        // part after the colon to change, so "8:4000" becomes "8:4321".
        CoreDatabaseServer.putNode(router + "/~deviceid", "8:4000");
        CoreDatabaseServer.putNode(router + "/~roles", "embeddedivuopenrouter");
        CoreDataSession session = CoreDataSession.open(UserSession.findSession(Integer.parseInt(wbsId)));
        try {
            CcnAddressingValueBinder binder = new CcnAddressingValueBinder(session);
            SingleValuedAssociation routerId = new SingleValuedAssociation("routerid", "bacnet_router_device_id", binder);
            binder.setValue(routerId, "4321");
            assertTrue(binder.validate(routerId, "4321") == ValidationDetails.VALID);
            // setValue writes to the node at once through the session opened for the user; no
            // commit is made here.
            assertEquals("8:4321", CoreDatabaseServer.getNodeValue(router + "/~deviceid"));
        } finally {
            session.close();
        }
    }

    @Test
    @Order(11)
    void aCommitThatFailsIsToldToTheUser() throws Exception {
        UserSession user = UserSession.findSession(Integer.parseInt(wbsId));
        CoreDataSession session = CoreDataSession.open(user);
        try {
            PrimitiveAssociator associator = new PrimitiveAssociator(session.getExpectedNode(NOTE));
            // The processor throws on every commit, so the commit of the note node cannot
            // complete.
            associator.addPrecommitProcessor(s -> {
                throw new IllegalStateException("the note is locked");
            });
            associator.commit();
        } finally {
            session.close();
        }
        // The test expects commit to return without throwing, with the failure's message recorded
        // among the user session's errors instead.
        assertTrue(user.getErrorManager().getUserErrors().stream().anyMatch(e -> e.detailText.contains("the note is locked")));
    }
}
