/*
 * Writes the remote file management setting into the stored data with the database server alone,
 * stops it, and then starts the whole app, so the setting is read at start. Two operators are
 * added, one with privilege string "217" and one with "207", along with a notes.txt in the system
 * directory. The tests then fetch that file through /webdav and check which requests get it and
 * which get 401. After each test the app is stopped and the cached property cleared.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** WebDAV access to the system directory through the remote file-management realm. */
class RemoteFileManagementTest {
    private static final String ENABLED_NODE = "/trees/config/system/uisettings/remotefilemanagementenabled";

    /** Sets the core's remote file management setting, then starts the server. */
    private static int startWithRemoteFileManagement(boolean enabled) throws Exception {
        // The database runs by itself here so the node can be written before the app starts and
        // reads it.
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        CoreDatabaseServer.putNode(ENABLED_NODE, String.valueOf(enabled));
        CoreDatabaseServer.stop();
        // the realm keeps the setting it read in this property; let the new server read it again
        System.clearProperty("CJRemoteFileManagementEnabled");
        // The address and port must be set before CoreApp.start, which reads them.
        int port = Http.freePort();
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        CoreApp.start();
        Operator.addOperator("fred", "Fred", "pw-fred".toCharArray(), "217");
        Operator.addOperator("gina", "Gina", "pw-gina".toCharArray(), "207");
        Files.writeString(new File(CoreProduct.getSystemDir(), "notes.txt").toPath(), "system notes");
        return port;
    }

    @AfterEach
    void stop() {
        CoreApp.stop();
        // The property is also cleared after each test, so a later test in the same JVM does not
        // inherit the setting read here.
        System.clearProperty("CJRemoteFileManagementEnabled");
    }

    @Test
    void onlyOperatorsWithPrivilege217ReachTheSystemFiles() throws Exception {
        int port = startWithRemoteFileManagement(true);
        assertEquals("system notes", new Http(port).get("/webdav/notes.txt", "fred", "pw-fred").body());
        // A wrong password, an operator with privilege 207 only, and no credentials all get 401.
        assertEquals(401, new Http(port).get("/webdav/notes.txt", "fred", "wrong").statusCode());
        assertEquals(401, new Http(port).get("/webdav/notes.txt", "gina", "pw-gina").statusCode());
        assertEquals(401, new Http(port).get("/webdav/notes.txt").statusCode());
    }

    @Test
    void nobodyGetsInWhileRemoteFileManagementIsOff() throws Exception {
        int port = startWithRemoteFileManagement(false);
        // With the setting off, even the right operator with the right password is refused.
        assertEquals(401, new Http(port).get("/webdav/notes.txt", "fred", "pw-fred").statusCode());
    }
}
