/*
 * Builds a small CCN node tree with a device, its driver and one table, then runs ccn and ccnscan
 * on it with a root session. Setup writes the node type table and rebuilds the tree under NET, and
 * teardown removes it again. One test checks that table reads and scans are refused or skipped
 * while the licence is absent. The other checks the messages for unknown subcommands.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.green.core.ui.UserSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ccn and ccnscan on the node tree of discovered CCN tables: reading a table is work on CCN,
 * which stays behind the CCN protocol licence (Feature.CcnProtocol), and nothing is licensed.
 */
class CcnTablesTest {
    private static final String NET = "/trees/network/ccntables";
    /**
     * ccn table runs at this table node, and ccnscan setpoints runs at the network node above it.
     */
    private static final String TABLE = NET + "/chiller/driver/tabletype_5/setpoints";
    private final UserSession user = new UserSession(Operator.getRootOperator(), "test", false, false, false);

    @BeforeEach
    void start() throws Exception {
        ShellFixture.start();
        File table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        Files.createDirectories(table.getParentFile().toPath());
        // Only the device and driver types are defined here; the table node's type 604 has no
        // entry in this file.
        Files.write(table.toPath(), ("category.device=0x1000\ncategory.equipment=0x2000\ncategory.ccn=0x8000000\n"
                + "category.driver=0x100000\ntype.602=ccn_device,device,ccn\ntype.210=driver,equipment,driver\n").getBytes(StandardCharsets.UTF_8));
        // The tree is removed before it is built and again in teardown, so nodes left from earlier
        // runs never change what the commands see.
        CoreDatabaseServer.removeNode(NET);
        CoreDatabaseServer.putNode(NET + "/chiller/~nodetype", "602");
        CoreDatabaseServer.putNode(NET + "/chiller/driver/~nodetype", "210");
        // The display name that ccnscan prints in its skip message.
        CoreDatabaseServer.putNode(NET + "/chiller/driver/~displayname", "Chiller 1");
        CoreDatabaseServer.putNode(TABLE + "/~nodetype", "604");
    }

    @AfterEach
    void stop() {
        CoreDatabaseServer.removeNode(NET);
    }

    @Test
    void tableReadsAndScansAreRefusedWithoutTheCcnLicence() throws Exception {
        ShellFixture.Result r = ShellFixture.gshAt(TABLE, "ccn table", user);
        assertTrue(r.out.contains("The CCN protocol is not licensed"), r.out + r.err);
        // Without the licence each read counts as a comm error. ccnscan reports the count for
        // Chiller 1 and skips it rather than aborting the scan.
        r = ShellFixture.gshAt(NET, "ccnscan setpoints", user);
        assertTrue(r.out.contains("\n********************* 5 CCN comm errors reading Chiller 1 -- skipping\n"), r.out + r.err);
    }

    @Test
    void unknownSubcommandsAreReported() throws Exception {
        ShellFixture.Result r = ShellFixture.gshAt(NET, "ccn discover racks", user);
        // A bad discover target returns status 2 with its usage hint. An unknown ccn subcommand is
        // reported on stderr, while ccnscan with an unknown name prints nothing on stdout.
        assertEquals(2, r.status);
        assertEquals("Discover what? Use either 'device', 'tables', or 'extables'.\n", r.err);
        assertEquals("Unknown command: frob\n", ShellFixture.gshAt(NET, "ccn frob", user).err);
        assertEquals("", ShellFixture.gshAt(NET, "ccnscan frob", user).out);
    }
}
