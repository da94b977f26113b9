/*
 * Checks the nat command, which repoints a BACnet notification-class recipient at a given IP
 * address and port, and nat reset, which points it back at the configured event recipient
 * instance. setUp starts the shell, writes a node type table with two types, and builds network
 * natnet. That network holds device dev1, whose notification class nc1 has one recipient list
 * member. The first test registers a BACnet/IP connection under the name the network's ~connection
 * gives; the second leaves it out to see the command refuse. Both run nat through a nested gsh -n,
 * so the command starts at the given node.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.green.core.ui.UserSession;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NatTest {
    private static final String NET = "/trees/network/natnet";
    /**
     * Member 0 of nc1's recipient list; setUp gives it recipient choice 0 with device 8:1, plus an
     * empty address beside it.
     */
    private static final String MEMBER = NET + "/dev1/objects/nc1/recipient_list/member";

    private static void setUp() throws Exception {
        ShellFixture.start();
        File table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        Files.createDirectories(table.getParentFile().toPath());
        Files.write(table.toPath(), ("category.network_child=0x20\ncategory.bacnet=0x100\ncategory.device=0x1000\n"
                + "type.204=bacnet_device,device,bacnet,network_child\n"
                + "type.233=bacnet_router,device,bacnet,network_child\n").getBytes(StandardCharsets.UTF_8));
        CoreDatabaseServer.putNode("/trees/config/system/auto_manage_nc1", "true");
        // 4321 is the instance nat reset later writes back as 8:4321.
        CoreDatabaseServer.putNode("/trees/config/system/event_recipient_instance", "4321");
        // The network's ~connection names nat-test, the name the first test's connection registers
        // under.
        CoreDatabaseServer.putNode(NET + "/~connection", "nat-test");
        CoreDatabaseServer.putNode(NET + "/~networknumber", "1600");
        CoreDatabaseServer.putNode(NET + "/dev1/~nodetype", "204");
        CoreDatabaseServer.putNode(NET + "/dev1/~deviceid", "8:11");
        CoreDatabaseServer.putNode(NET + "/dev1/objects/nc1/~objectid", "15:1");
        CoreDatabaseServer.putNode(MEMBER + "/recipient", "0");
        CoreDatabaseServer.putNode(MEMBER + "/recipient/device", "8:1");
        CoreDatabaseServer.putNode(MEMBER + "/recipient/address/net", "5");
        CoreDatabaseServer.putNode(MEMBER + "/recipient/address/len", "0");
        CoreDatabaseServer.putNode(MEMBER + "/recipient/address/addr", "");
        // ~datatype marks addr as an octet string; after nat it holds the address as hex digits.
        CoreDatabaseServer.putNode(MEMBER + "/recipient/address/addr/~datatype", "octetstring");
    }

    @Test
    void pointsMember0OfNotificationClass1AtAnAddressAndBackAtTheEventRecipient() throws Exception {
        setUp();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Network number 1600 matches the network's ~networknumber; the local end binds loopback
        // port 0, so the system picks a free port.
        BACnetIPConnection connection = new BACnetIPConnection("nat test", "nat-test", 1600, 4242, 24,
                new InetSocketAddress(loopback, 0), new InetSocketAddress(loopback, 47999));
        // Registered so the network's connection name resolves, and removed in finally so the
        // connection does not outlive the test.
        ConnectionManager.addConnection(connection);
        UserSession user = new UserSession(Operator.getRootOperator(), "test", false, false, false);
        try {
            ShellFixture.Result r = ShellFixture.gsh("gsh -n " + NET + " -c 'nat 127.0.0.1:47809'", "", user);
            assertTrue(r.out.contains(NET + "/dev1\nDone."), r.out + r.err);
            assertEquals("1", CoreDatabaseServer.getNodeValue(MEMBER + "/recipient"));
            assertEquals("0", CoreDatabaseServer.getNodeValue(MEMBER + "/recipient/address/net"));
            assertEquals("6", CoreDatabaseServer.getNodeValue(MEMBER + "/recipient/address/len"));
            assertEquals("7f000001bac1", CoreDatabaseServer.getNodeValue(MEMBER + "/recipient/address/addr"));
            // The audit log names the address and, tab-separated, each device changed.
            String audit = new String(Files.readAllBytes(AuditLog.getAuditFile().toPath()), StandardCharsets.UTF_8);
            assertTrue(audit.contains("to address 127.0.0.1:47809 for the following devices: \t" + NET + "/dev1"), audit);

            // Run from dev1/objects, below the network, reset still finds nc1 and restores choice
            // 0 with device 8:4321 from event_recipient_instance.
            r = ShellFixture.gsh("gsh -n " + NET + "/dev1/objects -c 'nat reset'", "", user);
            assertTrue(r.out.contains("to device instance 4321"), r.out + r.err);
            assertEquals("0", CoreDatabaseServer.getNodeValue(MEMBER + "/recipient"));
            assertEquals("8:4321", CoreDatabaseServer.getNodeValue(MEMBER + "/recipient/device"));
        } finally {
            ConnectionManager.removeConnection(connection);
        }
    }

    @Test
    void aConnectionPointWithoutItsConnectionIsReportedAndLeftAlone() throws Exception {
        setUp();
        UserSession user = new UserSession(Operator.getRootOperator(), "test", false, false, false);
        // With no connection registered, the network's named connection is reported as not valid,
        // and the given instance 99 is never written to the member.
        ShellFixture.Result r = ShellFixture.gsh("gsh -n " + NET + " -c 'nat reset 99'", "", user);
        assertTrue(r.out.contains("Connection for " + NET + " is not valid. No connection \"nat-test\""), r.out + r.err);
        assertTrue(!"8:99".equals(CoreDatabaseServer.getNodeValue(MEMBER + "/recipient/device")));
    }
}
