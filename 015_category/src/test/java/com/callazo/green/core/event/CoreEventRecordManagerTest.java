/*
 * Each test starts a core database in a temporary base with two locations, bldg/ahu1 and
 * other/vav. It adds alarm records with addRecord and reads or changes them through
 * CoreEventRecordManager, EventRequestProcessor and SimulateEvent. Two CoreDatabaseServer classes
 * are used: the core.database one, written out in full, starts the server and holds the nodes, and
 * the imported core.data one supplies the event database reader. The assertions rely on record ids
 * counting from 1 in the order the records are added.
 */
package com.callazo.green.core.event;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.Operator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Event records written to the events file, read back through a filter and changed by operators' requests. */
class CoreEventRecordManagerTest {
    @BeforeEach
    void startCore(@TempDir File base) throws Exception {
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, base.getPath());
        com.callazo.green.core.database.CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        com.callazo.green.core.database.CoreDatabaseServer.putNode("/trees/geographic/bldg/ahu1", "");
        com.callazo.green.core.database.CoreDatabaseServer.putNode("/trees/geographic/other/vav", "");
    }

    @AfterEach
    void stopCore() {
        com.callazo.green.core.database.CoreDatabaseServer.stop();
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    /**
     * Every alarm starts pending both ack and return, with state 3 and a short text holding a tab.
     * addRecord returns the stored record, whose id the tests then use.
     */
    private static CoreEventRecord alarm(String source, String category, boolean critical) throws Exception {
        CoreEventRecord record = new CoreEventRecord();
        record.setSourcePath(source);
        record.setCategory(category);
        record.setCritical(critical);
        record.setToState(3);
        record.setAckPending(true);
        record.setReturnPending(true);
        // The tab checks that a tab inside a text survives the trip through the events file, which
        // the first test asserts.
        record.setShortText("High\ttemperature");
        return CoreEventRecordManager.addRecord(record);
    }

    @Test
    void recordsAreReadBackThroughTheFilter() throws Exception {
        alarm("/trees/geographic/bldg/ahu1", "hvac", false);
        alarm("/trees/geographic/other/vav", "hvac", false);
        alarm("/trees/geographic/bldg/ahu1", "fire", true);
        EventFilter filter = new EventFilter();
        // Only the first record matches both the bldg location and the hvac type. The vav record
        // lies elsewhere, and the third record is fire.
        filter.setLocationDbid(com.callazo.green.core.database.CoreDatabaseServer.getDbid("/trees/geographic/bldg").intValue());
        filter.setAlarmTypes(Collections.singletonList("hvac"));
        List<CoreEventRecord> found = CoreEventRecordManager.getRecords(filter, 0);
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).getRecordID());
        assertEquals("High\ttemperature", found.get(0).getShortText());
        // the reader of the core database sees the same file
        assertEquals(1, CoreDatabaseServer.getEventDB().selectLastRecordId(filter));
        int[] counts = new int[6];
        // getAllCounts fills the six-slot array for the filter; the test expects 3 in slot 1 and 1
        // in slot 4.
        CoreEventRecordManager.getAllCounts(filter, counts);
        assertEquals(3, counts[1]);
        assertEquals(1, counts[4]);
    }

    @Test
    void requestsNeedThePrivilegeOfTheRecordsCriticality() throws Exception {
        long nonCritical = alarm("/trees/geographic/bldg/ahu1", "hvac", false).getRecordID();
        long critical = alarm("/trees/geographic/bldg/ahu1", "fire", true).getRecordID();
        // With the privilege string 207, request 103 is refused for the critical record and
        // accepted for the non-critical one.
        Operator operator = Operator.addOperator("tech", "Tech", "secret1!".toCharArray(), "207");
        EventRequestProcessor processor = new EventRequestProcessor();
        EventRequestContainer container = new EventRequestContainer();
        container.setOperator(operator);

        container.setRecordID(critical);
        // The refusal leaves the critical record still pending ack.
        assertThrows(CJException.class, () -> processor.processRequest(new CJServiceRequest(103, 20, container, null)));
        assertTrue(CoreEventRecordManager.selectRecord(critical).getAckPending());

        container.setRecordID(nonCritical);
        // Accepted on the non-critical record, the request clears ack pending, leaves return
        // pending set and sets the to-do sort to 4.
        processor.processRequest(new CJServiceRequest(103, 20, container, null));
        CoreEventRecord acked = CoreEventRecordManager.selectRecord(nonCritical);
        assertFalse(acked.getAckPending());
        assertTrue(acked.getReturnPending());
        assertEquals(4, acked.getToDoSort());
    }

    @Test
    void deleteAllRequestsRemoveTheClosedOrAllRecordsAtTheLocationOrOfTheSystem() throws Exception {
        CoreEventRecord closed = alarm("/trees/geographic/bldg/ahu1", "hvac", false);
        closed.setAckPending(false);
        closed.setReturnPending(false);
        // updateRecord writes the cleared flags, so this is the record that request 109 removes
        // first.
        CoreEventRecordManager.updateRecord(closed);
        long open = alarm("/trees/geographic/bldg/ahu1", "hvac", false).getRecordID();
        long critical = alarm("/trees/geographic/bldg/ahu1", "fire", true).getRecordID();
        long elsewhere = alarm("/trees/geographic/other/vav", "hvac", false).getRecordID();
        EventRequestProcessor processor = new EventRequestProcessor();
        EventRequestContainer container = new EventRequestContainer();
        container.setOperator(Operator.addOperator("tech", "Tech", "secret1!".toCharArray(), "209"));
        container.setLocationDbid(com.callazo.green.core.database.CoreDatabaseServer.getDbid("/trees/geographic/bldg"));
        // Requests 109, 108 and 112 on the bldg location remove, in turn, the closed record, then
        // the open one while vav's record stays, then vav's as well. The critical record survives
        // all three.
        processor.processRequest(new CJServiceRequest(109, 20, container, null));
        assertTrue(CoreEventRecordManager.selectRecord(closed.getRecordID()) == null && CoreEventRecordManager.selectRecord(open) != null);
        processor.processRequest(new CJServiceRequest(108, 20, container, null));
        assertTrue(CoreEventRecordManager.selectRecord(open) == null && CoreEventRecordManager.selectRecord(elsewhere) != null);
        processor.processRequest(new CJServiceRequest(112, 20, container, null));
        assertTrue(CoreEventRecordManager.selectRecord(elsewhere) == null && CoreEventRecordManager.selectRecord(critical) != null);
    }

    @Test
    void simulatedReturnToNormalEndsTheWaitAndJoinsTheIncident() throws Exception {
        long id = alarm("/trees/geographic/bldg/ahu1", "hvac", false).getRecordID();
        alarm("/trees/geographic/other/vav", "hvac", false);
        // A session opened with flag 1 provides the node to simulate on; it is closed before the
        // records are checked.
        com.callazo.green.core.data.CoreDataSession session = com.callazo.green.core.data.CoreDataSession.open(1);
        // Simulating a return to normal on ahu1 adds record 3, with state 0 and ahu1's alarm as
        // its incident start. It also clears that alarm's return pending and sets its incident end
        // to 3. vav's record 2 is left still pending return.
        SimulateEvent.doRunRTNSimulate(session.getExpectedNode("/trees/geographic/bldg/ahu1"));
        session.close();
        assertFalse(CoreEventRecordManager.selectRecord(id).getReturnPending());
        CoreEventRecord normal = CoreEventRecordManager.selectRecord(3);
        assertEquals(id, normal.getIncidentStartRecordID());
        assertEquals(0, normal.getToState());
        assertEquals(3, CoreEventRecordManager.selectRecord(id).getIncidentEndRecordID());
        assertTrue(CoreEventRecordManager.selectRecord(2).getReturnPending());
    }

    @Test
    void aDeleteAfterAFailedReadLeavesTheEventsFileAsItWas() throws Exception {
        for (int i = 0; i < 100; i++)
            alarm("/trees/geographic/bldg/ahu1", "hvac", false);
        // The events file sits in the data directory, under EventDB's file name.
        File file = new File(CJProductDirectories.getDataDir(), com.callazo.green.core.database.EventDB.EVENTS_FILE_NAME);
        // a line an older writer left in a legacy encoding stops the reading past the first records
        Files.write(file.toPath(), new byte[] {'C', 'a', 'f', (byte) 0xE9, '\n'}, StandardOpenOption.APPEND);
        // The bytes are captured after the bad line is appended. deleteRecord must then fail with
        // IOException and leave every byte, the bad line included, as it was.
        byte[] before = Files.readAllBytes(file.toPath());
        assertThrows(IOException.class, () -> CoreEventRecordManager.deleteRecord(1));
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }
}
