/*
 * Starts the core once on a free local port with an emptied data directory. It fills in the
 * first-run setup form to create the user the tests log in as, and writes a hall node with a
 * display name into the database. Both tests share that running core and its database. The first
 * reads the root branch of the geo tree, writes a new node straight into the database, and polls
 * the tree-update servlet until an add action arrives. The second opens its own data session and
 * checks an entry's attribute before and after a node below it is written.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataAttribute;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The live tree of a session (/_common/servlet/lvl5/treeupdate): the geographic tree's root branch
 * lists its children, a node added in the core comes back in the next poll, and a poll after it
 * has nothing new.
 */
class TreeUpdateTest {
    /**
     * Set once in start before any test runs; every Http client here talks to this port.
     */
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        port = Http.freePort();
        // These properties are set before CoreApp.start, and every request in the tests goes to
        // this address and port.
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        // Clears data left by earlier runs, so the setup form below meets an unconfigured system.
        CJFileUtils.delete(CJProductDirectories.getDataDir());
        CoreApp.start();
        // The password goes through LoginPathTest.encoded, but the login in the test uses the
        // plain text tree-pass1.
        new Http(port).post("/_common/lvl5/startup_form.jsp", "setup", "1", "language", "en", "systemName", "Plant",
                "dateFormat", "2", "timeFormat", "0", "userId", "tree", "password", LoginPathTest.encoded("tree-pass1"));
        // The hall node and its display name exist before any branch is read, so the first branch
        // reply must already list "Main Hall".
        CoreDatabaseServer.putNode("/trees/geographic/hall", "");
        CoreDatabaseServer.putNode("/trees/geographic/hall/~displayname", "Main Hall");
    }

    @AfterAll
    static void stop() throws Exception {
        CoreApp.stop();
    }

    @Test
    void aNodeAddedInTheCoreComesBackInThePoll() throws Exception {
        Http http = new Http(port);
        // The session id returned by login is the wbs parameter, so every request below belongs to
        // one session; treeid=geo names the tree in each reply.
        String tree = "/_common/servlet/lvl5/treeupdate?wbs=" + http.login("tree", "tree-pass1") + "&treeid=geo";

        // Passing root and path reads a branch; the later requests without them are polls for
        // changes.
        HttpResponse<String> branch = http.get(tree + "&root=/trees/geographic&path=/trees/geographic");
        assertEquals(200, branch.statusCode(), branch.body());
        assertTrue(branch.body().contains("\"CONTENT\":{\"name\":{\"editable\":\"true\",\"value\":\"Main Hall\"}}"), branch.body());

        // The annex is written only after the branch has been read, so it can only reach the
        // client through a later poll.
        CoreDatabaseServer.putNode("/trees/geographic/annex", "");
        String updates = "";
        // Up to 50 polls 100 ms apart, about five seconds in all. The replies are concatenated
        // because the add may arrive in any one of them, and the loop stops as soon as it has
        // arrived.
        for (int i = 0; i < 50 && !updates.contains("\"action\":\"add\""); i++) {
            Thread.sleep(100);
            updates += http.get(tree).body();
        }
        // the root's item is the one without a parent; the new node is added below it
        Matcher root = Pattern.compile("\\{\"action\":\"add\",\"treeid\":\"geo\",\"id\":\"(\\w+)\",\"haschildren\"").matcher(branch.body());
        assertTrue(root.find(), branch.body());
        // The update must both be an add in the geo tree and name the root item's captured id as
        // its parent.
        assertTrue(updates.contains("{\"action\":\"add\",\"treeid\":\"geo\",\"id\":\"") && updates.contains("\"parentId\":\"" + root.group(1) + "\""), updates);
        // Once the add has been delivered, the next poll returns an empty node list, so a
        // delivered change is not sent again.
        assertEquals("{\"TREE\":{\"TREENODE\":[]}}", http.get(tree).body());
    }

    /** An entry has a change property when its node holds it, as the entry's value reads it. */
    @Test
    void anEntryHasAChangePropertyWhenItsNodeHoldsIt() throws Exception {
        DataAttribute enabled = CoreDataAttribute.create(ChangeProperty.POINT_ENABLED);
        CoreDataSession session = CoreDataSession.open();
        try {
            // The entry is built once, before the property is written, and the same object is
            // asked twice, so hasAttribute must read the node when it is called.
            CoreDataEntry hall = new CoreDataEntry(session.getExpectedNode("/trees/geographic/hall"), null);
            assertFalse(hall.hasAttribute(enabled));
            CoreDatabaseServer.putNode("/trees/geographic/hall/~pointenabled", "true");
            assertTrue(hall.hasAttribute(enabled));
        } finally {
            // Closed in finally so a failed assertion does not leave the session open for the
            // other test.
            session.close();
        }
    }
}
