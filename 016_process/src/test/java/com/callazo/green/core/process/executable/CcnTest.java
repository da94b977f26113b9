/*
 * Starts a local CCN gateway on loopback from a data file of devices, tables and points. It then
 * opens a CcnIPConnection to it and registers that connection with ConnectionManager. The database
 * links the network node to the connection by name and holds the AHU at CCN address (0,5) plus a
 * gateway device node. The tests run ccnip and ccnstat against these nodes. They check discovery,
 * table reads, forcing and releasing within limits, decision points read from ccn_properties.xml,
 * and the messages for absent devices, unknown tables and bad addresses. Teardown removes the
 * connection, disconnects, stops the gateway and clears the tree.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.green.core.ui.UserSession;
import com.callazo.stubs.ccngateway.CcnGatewayStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ccnip and ccnstat over a CCN/IP connection to the CCN gateway stand-in on loopback.
 */
class CcnTest {
    private static final String NET = "/trees/network/ccnnet";
    /**
     * The AHU node's mac address 5 and network number 0 form the CCN address (0,5) that ccnip here
     * moves to.
     */
    private static final String AHU = NET + "/ahu";

    private CcnGatewayStandIn gateway;
    private CcnIPConnection connection;
    private final UserSession user = new UserSession(Operator.getRootOperator(), "test", false, false, false);

    @BeforeEach
    void start() throws Exception {
        File base = ShellFixture.start();
        File data = new File(base, "ccn-devices.txt");
        // Gateway element 145 serves device (0,5) with DEVICE, STATUS and ZONES tables, and device
        // (0,7) with only a DEVICE table. Each point line holds name, description, value and
        // units, then a yes/no field, then the low and high limits; CLGCAP's 0 and 100 appear in
        // the refusal of a force.
        Files.write(data.toPath(), ("gateway 145\n"
                + "device 0 5\ntable 0x01 1 DEVICE\npoint DEVNAME|Device name|AHU-1||no||\npoint PICTYPE|PIC type|35---2||no||\n"
                + "point RESETS|Resets since power up|3||no||\n"
                + "table 0x11 1 STATUS\npoint SAT|Supply air temperature|55.3|dF|no|-40|245\n"
                + "point CLGCAP|Cooling capacity|40|%|yes|0|100\n"
                + "table 0x12 1 ZONES\n" + zones()
                + "device 0 7\ntable 0x01 1 DEVICE\npoint DEVNAME|Device name|CHILLER-1||no||\npoint PICTYPE|PIC type|30GX-1||no||\n")
                .getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the gateway bind a free port, which getPort then hands to the connection.
        gateway = new CcnGatewayStandIn(0, data);
        gateway.start();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        connection = new CcnIPConnection("ccn test", "ccn-test", new InetSocketAddress(loopback, gateway.getPort()), 239);
        // A short request timeout keeps the cases that wait on absent device (0,9) short.
        connection.getRequestProcessor().setTimeout(2000);
        connection.connect();
        ConnectionManager.addConnection(connection);

        // Only type 204 is defined here, and the gateway node below uses it.
        File table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        Files.createDirectories(table.getParentFile().toPath());
        Files.write(table.toPath(), ("category.network_child=0x20\ncategory.bacnet=0x100\ncategory.device=0x1000\n"
                + "type.204=bacnet_device,device,bacnet,network_child\n").getBytes(StandardCharsets.UTF_8));
        CoreDatabaseServer.removeNode(NET);
        CoreDatabaseServer.putNode(NET + "/~connection", "ccn-test");
        CoreDatabaseServer.putNode(AHU + "/~nodetype", "601");
        CoreDatabaseServer.putNode(AHU + "/~macaddress", "5");
        CoreDatabaseServer.putNode(AHU + "/~networknumber", "0");
        // the gateway as a device of the BACnet network, reached over CCN/IP at its IP address
        CoreDatabaseServer.putNode(NET + "/gw/~nodetype", "204");
        CoreDatabaseServer.putNode(NET + "/gw/~deviceid", "8:145000");
        CoreDatabaseServer.putNode(NET + "/gw/~macaddress", "127.0.0.1:47808");
        CoreDatabaseServer.putNode(NET + "/gw/~roles", "ccngateway");
        CoreDatabaseServer.putNode(NET + "/gw/~ccnelement", "145");
    }

    /** Nine points: more than one block holds. */
    private static String zones() {
        // Points ZT1 to ZT9, with values 71 to 79 formed by writing 7 followed by the index.
        StringBuilder points = new StringBuilder();
        for (int i = 1; i <= 9; i++)
            points.append("point ZT").append(i).append("|Zone ").append(i).append(" temperature|7").append(i).append("||no||\n");
        return points.toString();
    }

    @AfterEach
    void stop() {
        ConnectionManager.removeConnection(connection);
        connection.disconnect();
        gateway.stop();
        CoreDatabaseServer.removeNode(NET);
    }

    private ShellFixture.Result at(String path, String line) throws Exception {
        return ShellFixture.gshAt(path, line, user);
    }

    @Test
    void discoversTheGatewaysDevicesAndReadsATable() throws Exception {
        // Table numbers are given in decimal: 17 is STATUS (0x11) and 18 is ZONES (0x12).
        // devicelist finds both devices from the data file.
        ShellFixture.Result r = at(AHU, "ccnip here; ccnip devicelist 0 1 9; ccnip readvalues 17 1; ccnip readvalues 18 1");
        assertTrue(r.out.contains("CCN IP Connected\nCurrent location (0,5)"), r.out + r.err);
        assertTrue(r.out.contains("(0,5) AHU-1 PIC type 35---2\n(0,7) CHILLER-1 PIC type 30GX-1\n"), r.out + r.err);
        assertTrue(r.out.contains("<SAT     > <Supply air temperature  > <55.3> "), r.out);
        assertTrue(r.out.contains("<CLGCAP  > <Cooling capacity        > <40> "), r.out);
        // ZT9 is shown as Parameter 8, so parameters count from 0. Its value is 79.
        assertTrue(r.out.contains("Parameter 8: \n<ZT9     > <Zone 9 temperature      > <79> "), r.out);
    }

    @Test
    void forcesAVariableWithinItsLimitsAndReleasesIt() throws Exception {
        // 150 is above CLGCAP's limit of 100, so the device refuses it. Forcing parameter 1,
        // CLGCAP, to 75 at level 4 then succeeds. Releasing at level 8 is refused with a note that
        // the point is forced at level 4. Releasing at level 4 returns it to 40.
        ShellFixture.Result r = at(AHU, "ccnip here; ccnip vars force CLGCAP 150; ccnip vars force 1 75 4; ccnip vars show 17 1;"
                + " ccnip vars auto 1 8; ccnip vars auto 1 4; ccnip vars show 17 1");
        assertTrue(r.err.contains("Could not force the variable given CLGCAP: com.callazo.green.comm.ccn.NackException: "
                + "Device (0,5) refused: 150.0 is outside 0 .. 100"), r.err);
        assertTrue(r.out.contains("CLGCAP    1    75"), r.out);
        assertTrue(r.err.contains("CLGCAP is forced at level 4"), r.err);
        assertTrue(r.out.trim().endsWith("CLGCAP    1    40"), r.out);
    }

    @Test
    void anAbsentDeviceAndAnUnknownTableAreReported() throws Exception {
        // Before ccnip here, the read stops with the connect message. After it, device (0,9) does
        // not answer and NOSUCH is not a table of (0,5).
        ShellFixture.Result r = at(AHU, "ccnip readdevice 0 9; ccnip readvalues 0 NOSUCH");
        assertTrue(r.out.contains("You must connect prior to trying to read tables."), r.out);
        r = at(AHU, "ccnip here; ccnip readdevice 0 9; ccnip readvalues 0 NOSUCH");
        assertTrue(r.err.contains("Could not retrieve device table information. com.callazo.green.common.CJException: "
                + "No response from CCN device (0,9): no device answers"), r.err);
        assertTrue(r.out.contains("Device (0,5) has no table NOSUCH"), r.out);
    }

    @Test
    void clearsTheTableListOnceConnectedAndReportsAFailedList() throws Exception {
        assertEquals("You must connect prior to trying to read tables. Use 'ccnip here'.\n", at(AHU, "ccnip clear").out);
        // Once connected, clear is a recognised command, and the table list of absent device (0,9)
        // fails.
        ShellFixture.Result r = at(AHU, "ccnip here; ccnip clear; ccnip tablelist 0 9");
        assertFalse(r.err.contains("Unrecognized command."), r.err);
        assertTrue(r.err.contains("Could not read table list. "), r.err);
    }

    @Test
    void showsTheModuleStatusAndDecisionPointsOfADevice() throws Exception {
        // Decision points are chosen by PIC type. (0,5) has 35---2, so SAT and the missing table
        // NOPE are listed, and the 30GX-1 entry is not.
        Files.write(new File(CJProductDirectories.getDataDir(), "ccn_properties.xml").toPath(),
                ("<library><ccn_properties pic_type='35---2' table_name='STATUS' point_name='SAT'/>"
                        + "<ccn_properties pic_type='35---2' table_name='NOPE' point_name='X'/>"
                        + "<ccn_properties pic_type='30GX-1' table_name='STATUS' point_name='LWT'/></library>")
                        .getBytes(StandardCharsets.UTF_8));
        ShellFixture.Result r = at(NET, "ccnstat 0,5");
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.startsWith("Module status of CCN device (0,5)\r\n  Device name (DEVNAME): AHU-1\r\n"), r.out);
        assertTrue(r.out.contains("Resets since power up (RESETS): 3\r\n"), r.out);
        assertTrue(r.out.contains("Decision points for device with PIC type 35---2"), r.out);
        assertTrue(r.out.contains("Table Name: STATUS Point Name: SAT Value: 55.3\n"), r.out);
        assertTrue(r.out.contains("Table Name: NOPE Point Name: X Value: Failed to get value:  Failed to get table NOPE It doesn't exist in the module\n"), r.out);
    }

    @Test
    void ccnstatRefusesABadOrAbsentAddress() throws Exception {
        // 0,145 and the comma-less 5 are both refused as invalid addresses. 0,9 is well formed but
        // no device answers there, so the module status read fails with status 2.
        ShellFixture.Result r = at(NET, "ccnstat 0,145");
        assertEquals(2, r.status);
        assertEquals("0,145 ccn address is invalid\n", r.err);
        assertEquals("5 ccn address is invalid\n", at(NET, "ccnstat 5").err);
        r = at(NET, "ccnstat 0,9");
        assertEquals(2, r.status);
        assertEquals("Failed to get Module status for Ccn device at (0,9).  Reason: No response from CCN device (0,9): no device answers\n", r.err);
    }
}
