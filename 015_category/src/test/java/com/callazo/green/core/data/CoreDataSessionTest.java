/*
 * Runs each test against a fresh core database in a temporary base directory. The database is
 * seeded with two sibling nodes under /trees/geographic/site, and one session is open. The tests
 * cover a closed session refusing further use, uncommitted nodes dropped on close, renames that
 * keep the node id, the audit record of a session's changes, change watchers and a field-mode
 * session.
 */
package com.callazo.green.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sessions, node ids, renames, the audit of a session's changes and change watching. */
class CoreDataSessionTest {
    private CoreDataSession session;

    @BeforeEach
    void startCore(@TempDir File base) throws Exception {
        // Set first, so that getDataDir and the server resolve below this test's temporary base.
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, base.getPath());
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        session = CoreDataSession.open();
        // ahu and vav are siblings, so the rename test can collide with an existing name.
        CoreDatabaseServer.putNode("/trees/geographic/site/ahu", "");
        CoreDatabaseServer.putNode("/trees/geographic/site/vav", "");
    }

    @AfterEach
    void stopCore() {
        // Closes the session before stopping the server. The property is then cleared, so no later
        // test sees this base.
        session.close();
        CoreDatabaseServer.stop();
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    @Test
    void closedSessionIsAZombie() throws Exception {
        CoreNode site = session.getExpectedNode("/trees/geographic/site");
        // After close, both lookups through the session throw ZombieException, even the one using
        // a node id read while the session was open.
        session.close();

        assertThrows(CoreDataSession.ZombieException.class, session::getRoot);
        assertThrows(CoreDataSession.ZombieException.class, () -> session.getNode(site.getDbid()));
    }

    @Test
    void nodesAddedAfterTheLastCommitGoWhenTheSessionCloses() throws Exception {
        CoreNode site = session.getExpectedNode("/trees/geographic/site");
        site.createNewChild("kept");
        session.commit();
        // The clone named copy, and its child below, are made after the commit, so close drops
        // them. kept was committed before and stays with its empty value. getNodeValue gives null
        // for a node that isn't there.
        site.getExpectedChild("kept").clone(site, "copy").createNewChild("below");
        session.close();

        assertEquals("", CoreDatabaseServer.getNodeValue("/trees/geographic/site/kept"));
        assertEquals(null, CoreDatabaseServer.getNodeValue("/trees/geographic/site/copy"));
    }

    @Test
    void renamedNodeKeepsItsIdAndANameInUseIsRefused() throws Exception {
        CoreNode ahu = session.getExpectedNode("/trees/geographic/site/ahu");
        long dbid = ahu.getDbid();

        // Setting the reference name renames the node: the same dbid now resolves to the path
        // ending in ahu1.
        ahu.setAttribute(CoreNodeConstants.REFERENCE_NAME, "ahu1");

        assertEquals("/trees/geographic/site/ahu1", session.getNode(dbid).getPath());
        // vav is already a sibling's name, so this rename is refused. dbid + 1000 finds no node in
        // this small database.
        assertThrows(CJDataValueException.class, () -> ahu.setAttribute(CoreNodeConstants.REFERENCE_NAME, "vav"));
        assertThrows(CoreNotFoundException.class, () -> session.getNode(dbid + 1000));
    }

    @Test
    void changesOfAnAuditedSessionBecomeDetailsOfItsRecord() throws Exception {
        // The session's changes are gathered as details of this record and written to the audit
        // file when the record closes.
        AuditLog record = AuditLog.beginTransaction(null, null, "Configuring System", "new fan");
        session.setAuditLog(record);
        CoreNode site = session.getExpectedNode("/trees/geographic/site");

        site.createNewChild("fan").setValueString("on");
        // The expected line shows Added and Changed for fan, no entry for the display name change
        // made after auditing was switched off, and still the Deleted entry for vav.
        session.setAuditNodeChanges(false);
        site.setDisplayName("Site");
        session.getExpectedNode("/trees/geographic/site/vav").delete();
        record.close();

        // The whole audit file is read and trimmed. Only its end is compared, so whatever precedes
        // the reason is left unchecked.
        String line = new String(Files.readAllBytes(AuditLog.getAuditFile().toPath()), StandardCharsets.UTF_8).trim();
        assertTrue(line.endsWith("Configuring System\tReason: new fan; Added /trees/geographic/site/fan; "
                + "Changed /trees/geographic/site/fan; Deleted /trees/geographic/site/vav"), line);
    }

    @Test
    void watcherIsToldOfItsNodeUntilTheContextCloses() throws Exception {
        CoreNode site = session.getExpectedNode("/trees/geographic/site");
        BlockingQueue<String> told = new LinkedBlockingQueue<String>();
        ChangeWatchContext context = ChangeWatchContext.getWatchContext(session);
        context.addWatch("key", site.getDbidObject(), Collections.singleton(CoreNodeConstants.VALUE), new AbstractChangeWatcher() {
            @Override
            public void childAdd(Object key, Long parentDbid, Long childDbid) {
                told.add("add " + key);
            }

            @Override
            public void nodeAttrChange(Object key, Long dbid, List<NodeAttribute> changed) {
                told.add("change " + changed);
            }
        }, true);

        // The display name isn't the watched VALUE attribute, so the first message is the value
        // change and the second is the child add. The timed polls allow for delivery after the
        // call has returned.
        site.setDisplayName("not watched");
        site.setValueString("1");
        site.createNewChild("boiler");
        assertEquals("change [value]", told.poll(5, TimeUnit.SECONDS));
        assertEquals("add key", told.poll(5, TimeUnit.SECONDS));

        // Once the context is closed, a further value change must produce no message within 300
        // ms.
        context.close();
        site.setValueString("2");
        assertEquals(null, told.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void aSystemSessionOpenedInFieldModeReadsFromTheField() throws Exception {
        // FIELD_MODE is OR-ed into the open flags with 1. try-with-resources closes this second
        // session before the @AfterEach closes the first.
        try (CoreDataSession field = CoreDataSession.open(CoreDataSession.FIELD_MODE | 1)) {
            assertTrue(field.readsFromField());
        }
    }
}
