/*
 * Runs ReportManager against a core database started in a temporary folder, with three audit
 * comments logged at one site node, and checks what its process call writes to a SAX handler and
 * what getMetaInfo reports afterwards. Each test gets a fresh database: the setup before it starts
 * the database and logs the comments, and the teardown after it stops the database and clears the
 * folder property. The tests cover a row limit, a cancel from the feedback object, and two queries
 * that process rejects as malformed.
 */
package com.callazo.green.report.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportManagerTest {
    private static final String SITE = "/trees/geographic/site";
    /**
     * The where clause the record-returning queries share: it selects audit records whose
     * allow-location field equals true.
     */
    private static final String ALL_HERE = "<audit-record><where><equals field='allow-location' value='true'/></where></audit-record>";

    @TempDir
    Path base;

    @BeforeEach
    void startCore() throws Exception {
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, base.toString());
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        CoreDatabaseServer.putNode(SITE, "");
        CoreDataSession session = CoreDataSession.open();
        // Three records at the site, so a max-count of 2 has one more record than it lets through.
        for (int i = 0; i < 3; i++)
            AuditLog.logComment(Operator.getRootOperator(), session.getExpectedNode(SITE), "change " + i, "");
    }

    @AfterEach
    void stopCore() {
        CoreDatabaseServer.stop();
        // Cleared so the next test's setup points the base directory at its own temporary folder.
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    @Test
    void maxCountCutsTheReportShortAndSaysSo() throws Exception {
        ReportManager manager = new ReportManager();
        SAXHandler out = new SAXHandler();
        // With three matching records and max-count 2, the output should hold two records, and the
        // meta info should show "2" both as the request's rows and as max-count-reached.
        manager.process(query("<query max-count='2'>" + ALL_HERE + "</query>"), null, List.of(SITE), out, null);

        assertEquals(2, out.getDocument().getRootElement().getChildren("audit-record").size());
        Document meta = manager.getMetaInfo();
        assertEquals("2", meta.getRootElement().getChild("requests").getChild("request").getAttributeValue("rows"));
        assertEquals("2", meta.getRootElement().getChildText("max-count-reached"));
    }

    @Test
    void cancellingStopsTheRunAndIsConfirmed() throws Exception {
        Feedback feedback = new Feedback(2);
        ReportManager manager = new ReportManager();
        SAXHandler out = new SAXHandler();
        // The site is listed twice and Feedback asks to cancel at its second progress report; the
        // run should end with one record, one confirmation and cancelled set to "true".
        manager.process(query("<query>" + ALL_HERE + "</query>"), null, List.of(SITE, SITE), out, feedback);

        assertEquals(1, out.getDocument().getRootElement().getChildren("audit-record").size());
        assertEquals(1, feedback.confirmed);
        assertEquals("true", manager.getMetaInfo().getRootElement().getChildText("cancelled"));
    }

    @Test
    void unknownLocationOrBadMaxCountIsAMalformedQuery() throws Exception {
        assertThrows(MalformedQueryException.class, () -> new ReportManager()
                .process(query("<query>" + ALL_HERE + "</query>"), null, List.of(SITE + "/nothing"), new SAXHandler(), null));
        // "many" is not a number, so the max-count cannot be read.
        assertThrows(MalformedQueryException.class, () -> new ReportManager()
                .process(query("<query max-count='many'/>"), null, List.of(SITE), new SAXHandler(), null));
    }

    private static Document query(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml));
    }

    /** Asks to cancel once the report has looked at the given number of records. */
    private static final class Feedback implements IndeterminateLongOperationInteractionInterface {
        private final int cancelAfter;
        private int seen;
        int confirmed;

        Feedback(int cancelAfter) {
            this.cancelAfter = cancelAfter;
        }

        public void reportProgress() {
            seen++;
        }

        /**
         * Stays true from the cancelAfter-th report on, since seen only grows.
         */
        public boolean hasCancelled() {
            return seen >= cancelAfter;
        }

        public void operationHasBeenCanceled() {
            confirmed++;
        }
    }
}
