/*
 * Tests AuditRecordRequest against a core database started in a temporary base directory, with a
 * small geographic tree, two operators and audit comments logged through AuditLog. Each test logs
 * records, wraps a where clause into an audit-record query element, and runs the request at a
 * location. runInto runs doOutput into a JDOM SAXHandler inside an open report element, then
 * collects the audit-record children it wrote. Setup must set the base directory property before
 * the core starts, and teardown stops the core and clears the property again.
 */
package com.callazo.green.report.engine.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.helpers.AttributesImpl;

class AuditRecordRequestTest {
    private static final String GEO = "/trees/geographic";

    @TempDir
    Path base;
    private CoreDataSession session;
    private Operator ann;
    private Operator bob;

    @BeforeEach
    void startCore() throws Exception {
        // The base directory must be set before getResourcesDir and CoreDatabaseServer.start,
        // because both resolve below it.
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, base.toString());
        File resources = CJProductDirectories.getResourcesDir();
        resources.mkdirs();
        // The node types written by node() are 9, 12, 20 and 21, and this file gives them their
        // names and categories before the core reads it at the start.
        Files.write(new File(resources, "nodetypes.properties").toPath(), String.join("\n",
                "category.container=4",
                "category.hwdevice=4096",
                "category.equipment=1048576",
                "type.9=area,container",
                "type.12=equipment,equipment",
                "type.20=network,container",
                "type.21=device,container,hwdevice").getBytes("UTF-8"));
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        // The tree has the area site, its equipment ahu1 with the plain node pt below it, a
        // sibling area other, and a node under /trees/config outside the geographic tree.
        node(GEO + "/site", 9);
        node(GEO + "/site/ahu1", 12);
        CoreDatabaseServer.putNode(GEO + "/site/ahu1/pt", "");
        node(GEO + "/other", 9);
        CoreDatabaseServer.putNode("/trees/config/system/x", "");
        session = CoreDataSession.open();
        // Both operators get the "*" privileges, and their login names are what the rows show as
        // operator-name.
        ann = Operator.addOperator("ann", "Ann", "secret-1".toCharArray(), "*");
        bob = Operator.addOperator("bob", "Bob", "secret-2".toCharArray(), "*");
    }

    @AfterEach
    void stopCore() {
        CoreDatabaseServer.stop();
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    @Test
    void reportsTheRecordsAtAndBelowTheLocationAndSystemRecords() throws Exception {
        // There are four records: one below site, one at the sibling area, one with neither
        // operator nor location, and one under the config tree.
        log(ann, GEO + "/site/ahu1/pt", "setpoint changed", "from 20 to 21");
        log(bob, GEO + "/other", "outside", "");
        log(null, null, "system started", " ");
        log(ann, "/trees/config/system/x", "config changed", "");

        // Run at site, the record at other is left out. The record without a location and the
        // config record come in only through allow-system.
        List<Element> rows = run("<equals field='allow-location' value='true'/><equals field='allow-system' value='true'/>",
                GEO + "/site", 0);

        assertEquals(List.of("setpoint changed", "system started", "config changed"), texts(rows, "description"));
        Element first = rows.get(0);
        assertEquals(GEO + "/site/ahu1", first.getAttributeValue("node")); // stopped at the equipment
        assertEquals("ann", field(first, "operator-name"));
        assertEquals(GEO + "/site/ahu1/pt", field(first, "location"));
        assertEquals("from 20 to 21", field(first, "detail"));
        assertEquals("-", field(rows.get(1), "location"));
        assertNull(fieldElement(rows.get(1), "detail")); // blank details are left out
    }

    @Test
    void whereClauseNarrowsByDateAndOperator() throws Exception {
        log(ann, GEO + "/site/ahu1", "early", "");
        // t1 is taken after "early" is logged, and the sleep keeps the later records strictly
        // after it.
        String t1 = DateTimeField.format(new Date());
        Thread.sleep(20);
        log(bob, GEO + "/site/ahu1", "late by bob", "");
        log(ann, GEO + "/site", "late by ann", "");

        // The after clause drops "early" and the operator clause drops bob's record, so one row is
        // left.
        List<Element> rows = run("<after field='date' value='" + t1 + "'/><equals field='operator-name' value='ann'/>"
                + "<equals field='allow-location' value='true'/>", GEO + "/site", 0);

        assertEquals(List.of("late by ann"), texts(rows, "description"));
    }

    @Test
    void groupRecordsNeedAllowGroupChanges() throws Exception {
        // /trees/groups lies outside the geographic tree. Its record shows at site only when
        // allow-group-changes is also set.
        CoreDatabaseServer.putNode("/trees/groups/g1", "");
        log(ann, "/trees/groups/g1", "group changed", "");

        assertEquals(0, run("<equals field='allow-location' value='true'/>", GEO + "/site", 0).size());
        assertEquals(1, run("<equals field='allow-location' value='true'/><equals field='allow-group-changes' value='true'/>",
                GEO + "/site", 0).size());
    }

    @Test
    void networkLocationReportsTheEquipmentOfItsDevices() throws Exception {
        // The device's ~equipment value points at ahu1, so a run at net1 reports the records at
        // and below ahu1 and not the one at other.
        node("/trees/network/net1", 20);
        node("/trees/network/net1/dev1", 21);
        CoreDatabaseServer.putNode("/trees/network/net1/dev1/~equipment", GEO + "/site/ahu1");
        log(ann, GEO + "/site/ahu1/pt", "on the device", "");
        log(ann, GEO + "/other", "elsewhere", "");

        // init runs once here, and the same instance is run twice below.
        AuditRecordRequest request = new AuditRecordRequest();
        request.init(query("<equals field='allow-location' value='true'/>"));

        assertEquals(List.of("on the device"), texts(run(request, "/trees/network/net1"), "description"));
        // the same request, run next at a geographic location, forgets the network
        assertEquals(List.of("elsewhere"), texts(run(request, GEO + "/other"), "description"));
    }

    @Test
    void tooManyRowsStopTheReport() throws Exception {
        // With maxCount 1, the first row is written and the second throws. runInto's finally still
        // collects the row already written.
        log(ann, GEO + "/site", "one", "");
        log(ann, GEO + "/site", "two", "");
        List<Element> rows = new ArrayList<Element>();

        assertThrows(MaxCountExceededException.class,
                () -> runInto(rows, "<equals field='allow-location' value='true'/>", GEO + "/site", 1));
        assertEquals(List.of("one"), texts(rows, "description"));
    }

    @Test
    void unknownFieldIsAMalformedQuery() throws Exception {
        // init checks the field names, and "user" is not among them. The message quotes the name
        // it rejected.
        MalformedQueryException e = assertThrows(MalformedQueryException.class,
                () -> new AuditRecordRequest().init(query("<equals field='user' value='ann'/>")));
        assertTrue(e.getMessage().contains("\"user\""), e.getMessage());
    }

    /**
     * A node gets its type from a ~nodetype child holding the number as text.
     */
    private void node(String path, int type) {
        CoreDatabaseServer.putNode(path, "");
        CoreDatabaseServer.putNode(path + "/~nodetype", String.valueOf(type));
    }

    /**
     * A null path logs a record with no location, which the report treats as a system record.
     */
    private void log(Operator operator, String path, String comment, String details) throws Exception {
        CoreNode location = path == null ? null : session.getExpectedNode(path);
        AuditLog.logComment(operator, location, comment, details);
        Thread.sleep(2); // records apart in time
    }

    /**
     * The query's root element is audit-record with the given where clause as its only child.
     */
    private static Element query(String where) throws Exception {
        return new SAXBuilder().build(new StringReader("<audit-record><where>" + where + "</where></audit-record>"))
                .getRootElement();
    }

    /**
     * maxCount goes into the Context. The runs with 0 return up to three rows, so 0 sets no limit
     * these tests reach.
     */
    private List<Element> run(String where, String location, int maxCount) throws Exception {
        List<Element> rows = new ArrayList<Element>();
        runInto(rows, where, location, maxCount);
        return rows;
    }

    private List<Element> run(AuditRecordRequest request, String location) throws Exception {
        List<Element> rows = new ArrayList<Element>();
        runInto(rows, request, location, 0);
        return rows;
    }

    private void runInto(List<Element> rows, String where, String location, int maxCount) throws Exception {
        AuditRecordRequest request = new AuditRecordRequest();
        request.init(query(where));
        runInto(rows, request, location, maxCount);
    }

    /** Runs the request as the report engine's host does, collecting the rows output so far. */
    private void runInto(List<Element> rows, AuditRecordRequest request, String location, int maxCount) throws Exception {
        // The report element must be open before doOutput writes rows, so that the rows have a
        // root to hang under.
        SAXHandler handler = new SAXHandler();
        handler.startDocument();
        handler.startElement("", "report", "report", new AttributesImpl());
        try {
            request.doOutput(new Context(handler, maxCount, null), session.getExpectedNode(location), null);
        } finally {
            // Closing in the finally lets a run that throws midway still yield the rows written
            // before the throw.
            handler.endElement("", "report", "report");
            handler.endDocument();
            for (Object row : handler.getDocument().getRootElement().getChildren("audit-record"))
                rows.add((Element) row);
        }
    }

    /**
     * A row without the field adds null to the list.
     */
    private static List<String> texts(List<Element> rows, String field) {
        List<String> result = new ArrayList<String>();
        for (Element row : rows)
            result.add(field(row, field));
        return result;
    }

    /** The row's field of the name (see Request); null when the row has none. */
    private static Element fieldElement(Element row, String name) {
        // Fields are the row's child elements, told apart by their name attribute. The first match
        // wins.
        for (Object child : row.getChildren()) {
            if (name.equals(((Element) child).getAttributeValue("name")))
                return (Element) child;
        }
        return null;
    }

    private static String field(Element row, String name) {
        Element field = fieldElement(row, name);
        return field == null ? null : field.getText();
    }
}
