/*
 * Drives the gsh bbmd command from a network node against two BACnet/IP protocols on loopback: one
 * switched to BBMD mode and one plain station. The shell reaches them through a BACnetIPConnection
 * that setup registers with ConnectionManager. Setup also ties that connection to the node through
 * ~connection and ~networknumber. The tests write, read and clear broadcast distribution tables,
 * and register and remove this station as a foreign device. They also check that the plain station
 * refuses both. A last test marks router nodes in the database as BBMDs and shows the table built
 * from their addresses. Teardown removes the connection from the manager before disconnecting it,
 * then stops both protocols.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.green.core.ui.UserSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BbmdTest {
    /**
     * Every bbmd command runs at this node, which setup links to the registered connection and to
     * network 1600.
     */
    private static final String NET = "/trees/network/bbmdnet";

    private BACnetProtocol bbmd;
    private BACnetProtocol plainDevice;
    private BACnetIPConnection connection;
    private UserSession user;

    @BeforeEach
    void start() throws Exception {
        ShellFixture.start();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // All three endpoints share loopback port 47999 for broadcasts. Each binds port 0 so the
        // system picks a free port, and the tests read it back with getLocalPort.
        InetSocketAddress broadcast = new InetSocketAddress(loopback, 47999);
        bbmd = new BACnetProtocol(4101, 24, new InetSocketAddress(loopback, 0), broadcast);
        bbmd.start();
        // Only this protocol acts as a BBMD. plainDevice stays an ordinary station for the refusal
        // test.
        bbmd.getNetLayer().setBbmd(true);
        plainDevice = new BACnetProtocol(4102, 24, new InetSocketAddress(loopback, 0), broadcast);
        plainDevice.start();
        // The station the shell sends from, on network 1600. fd add registers its local port as
        // the foreign device.
        connection = new BACnetIPConnection("bbmd test", "bbmd-test", 1600, 4242, 24, new InetSocketAddress(loopback, 0), broadcast);
        connection.connect();
        ConnectionManager.addConnection(connection);
        CoreDatabaseServer.putNode(NET + "/~connection", "bbmd-test");
        CoreDatabaseServer.putNode(NET + "/~networknumber", "1600");
        user = new UserSession(Operator.getRootOperator(), "test", false, false, false);
    }

    @AfterEach
    void stop() {
        ConnectionManager.removeConnection(connection);
        connection.disconnect();
        bbmd.stop();
        plainDevice.stop();
    }

    /**
     * Prefixes bbmd and runs the line at the network node as the plain root user.
     */
    private ShellFixture.Result bbmd(String args) throws Exception {
        return ShellFixture.gshAt(NET, "bbmd " + args, user);
    }

    @Test
    void writesReadsAndClearsABroadcastDistributionTable() throws Exception {
        String at = "127.0.0.1:" + bbmd.getNetLayer().getLocalPort();
        // Two addresses separated by a semicolon and quoted as one argument. read lists them one
        // per line, exactly as given.
        ShellFixture.Result r = bbmd("writeaddresses \"127.0.0.1:47901;127.0.0.1\" " + at);
        assertTrue(r.out.contains("2 addresses written"), r.out + r.err);
        assertEquals("127.0.0.1:47901\n127.0.0.1\n", bbmd("read " + at).out);

        File file = new File(ShellFixture.start(), "bbmd.txt");
        Files.write(file.toPath(), "10.0.0.1 255.255.255.0\n10.0.1.1:47809\n".getBytes(StandardCharsets.UTF_8));
        r = bbmd("write " + file.getAbsolutePath() + " " + at);
        assertTrue(r.out.contains("was written as a bbmd table"), r.out + r.err);
        assertEquals("10.0.0.1\n10.0.1.1:47809\n", bbmd("read " + at).out);

        // After clear the table is empty, so read prints nothing at all.
        assertTrue(bbmd("clear " + at).out.contains("bbmd table cleared"));
        assertEquals("", bbmd("read " + at).out);
    }

    @Test
    void registersAndRemovesThisStationAsAForeignDevice() throws Exception {
        String at = "127.0.0.1:" + bbmd.getNetLayer().getLocalPort();
        // This station's own address, as the BBMD will list it in its foreign-device table.
        String me = "127.0.0.1:" + connection.getProtocol().getNetLayer().getLocalPort();
        ShellFixture.Result r = bbmd("fd add " + at);
        // A successful add prints nothing on either stream.
        assertEquals("", r.out + r.err);
        assertEquals(me + "\n", bbmd("fd read " + at).out);
        assertEquals("", bbmd("fd remove " + at).err);
        assertEquals("", bbmd("fd read " + at).out);
        // the entry is gone, so the BBMD refuses to delete it again
        assertTrue(bbmd("fd remove " + at).err.contains("refused (result code 0x0050)"));
    }

    @Test
    void aStationThatIsNoBbmdHasNoTables() throws Exception {
        String at = "127.0.0.1:" + plainDevice.getNetLayer().getLocalPort();
        // A non-BBMD station gives an empty answer to each read and refuses a table write with
        // result code 0x0010.
        assertEquals("No table at this address " + at + "\n", bbmd("read " + at).out);
        assertEquals("No items in list.\n", bbmd("fd read " + at).out);
        assertTrue(bbmd("writeaddresses 127.0.0.1 " + at).err.contains("refused (result code 0x0010)"));
    }

    @Test
    void selectsBbmdsInTheDatabaseAndShowsTheirTable() throws Exception {
        // The node type table is overwritten with only what these nodes need. The nodes below use
        // type 233, bacnet_router.
        File table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        Files.createDirectories(table.getParentFile().toPath());
        Files.write(table.toPath(), ("category.network_child=0x20\ncategory.bacnet=0x100\ncategory.device=0x1000\n"
                + "type.204=bacnet_device,device,bacnet,network_child\n"
                + "type.233=bacnet_router,device,bacnet,network_child\n").getBytes(StandardCharsets.UTF_8));
        for (String dev : new String[] {"r1", "r2", "mstp"}) {
            CoreDatabaseServer.putNode(NET + "/" + dev + "/~nodetype", "233");
            // Device ids come from the name length: r1 and r2 both get 8:200, and mstp gets 8:400.
            CoreDatabaseServer.putNode(NET + "/" + dev + "/~deviceid", "8:" + (dev.length() * 100));
        }
        CoreDatabaseServer.putNode(NET + "/r1/~macaddress", "10.0.0.1");
        CoreDatabaseServer.putNode(NET + "/r2/~macaddress", "10.0.1.1:47809");
        // The bare 7 is no IP address, and the assertion below expects mstp to be refused as a
        // BBMD. r2 carries an explicit port and r1 carries none.
        CoreDatabaseServer.putNode(NET + "/mstp/~macaddress", "7");

        // Run twice on r1: the second run reports that r1 is already a BBMD, so the marking
        // outlasts the command that set it.
        assertTrue(ShellFixture.gshAt(NET + "/r1", "bbmd set", user).out.contains("is set as a BBMD"));
        assertTrue(ShellFixture.gshAt(NET + "/r1", "bbmd set", user).out.contains("is already a BBMD"));
        ShellFixture.gshAt(NET + "/r2", "bbmd set", user);
        assertTrue(ShellFixture.gshAt(NET + "/mstp", "bbmd set", user).out.contains("is not capable of being a BBMD"));

        // view lists the BBMDs of network 1600 with their stored addresses. update builds the
        // table, adding the default BACnet/IP port 47808 to r1 and keeping r2's 47809.
        String view = bbmd("view 1600").out;
        assertTrue(view.contains("\"r1\" (" + NET + "/r1)  address=10.0.0.1\n\"r2\" (" + NET + "/r2)  address=10.0.1.1:47809"), view);
        String update = bbmd("update 1600").out;
        assertTrue(update.contains("BBMD table for network 1600:\n  10.0.0.1:47808  \"r1\""), update);
        assertTrue(update.contains("10.0.1.1:47809  \"r2\""), update);
    }
}
