/*
 * Tests wiretrace, which links an equipment's nodes to trend logs through wires, matched by equal
 * ~access offsets. Setup builds BACnet equipment and its definition under a shared config root,
 * which is cleared before and after each test. It also appends a type.230=trend_log line to the
 * node-type table, so nodes of type 230 count as trend logs. The tests cover the full listing, the
 * findmytrend, iscolortrended, isprimetrended, iscolortype and connections subcommands, and the
 * error output.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WiretraceTest {
    private FieldFixture f;
    private String ahu;
    private String def;

    /**
     * BACnet equipment whose fan drives a wire (offset 16) that an expression's input and the
     * equipment's color read; the fan and the temperature have trend logs, the prime variable
     * takes the temperature's; "sp" reads a wire (offset 20) nothing drives.
     */
    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("wtnet", 4481);
        // The leading newline keeps the appended entry off the file's last line if that line has
        // no line break.
        Files.write(new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME).toPath(),
                "\ntype.230=trend_log\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        ahu = f.dev + "/ahu";
        def = "/trees/config/wtdefs/ahu";
        CoreDatabaseServer.removeNode("/trees/config/wtdefs");
        // The definition mirrors the equipment: its type, the trend log under temp, the prime
        // reference and fan/out's wire end.
        CoreDatabaseServer.putNode(def + "/~nodetype", "300");
        CoreDatabaseServer.putNode(def + "/temp/tlog/~nodetype", "230");
        CoreDatabaseServer.putNode(def + "/~prime/~wt_reference", "temp");
        CoreDatabaseServer.putNode(def + "/fan/out/~wiretrace", "out");
        CoreDatabaseServer.putNode(ahu + "/~nodetype", "207");
        CoreDatabaseServer.putNode(ahu + "/~definition", def);
        // fan/out drives offset 16, which exp/in1 and ~color also read; sp reads offset 20, which
        // nothing drives.
        wire(ahu + "/fan/out", "out", 16);
        CoreDatabaseServer.putNode(ahu + "/fan/trend/~nodetype", "230");
        wire(ahu + "/exp/in1", "in", 16);
        wire(ahu + "/sp", "in", 20);
        // Reads the same offset 16 as fan/out, so the color is expected to trace to fan/trend.
        CoreDatabaseServer.putNode(ahu + "/~color/~access", "bfile,FILE:3,16,4");
        CoreDatabaseServer.putNode(ahu + "/temp/tlog/~nodetype", "230");
        CoreDatabaseServer.putNode(ahu + "/temp/tlog/~colortrend", "true");
        CoreDatabaseServer.putNode(ahu + "/temp/tlog/~color", "true");
        CoreDatabaseServer.putNode(ahu + "/~prime/~wt_reference", "temp");
    }

    /**
     * Marks a node as one end of a wire ("out" drives, "in" reads) and gives it an access string
     * whose offset is the wire's identity.
     */
    private static void wire(String path, String end, int offset) {
        CoreDatabaseServer.putNode(path + "/~wiretrace", end);
        CoreDatabaseServer.putNode(path + "/~access", "bfile,FILE:3," + offset + ",4");
    }

    @AfterEach
    void stop() {
        f.stop();
        CoreDatabaseServer.removeNode("/trees/config/wtdefs");
    }

    @Test
    void showsEachTrendWithTheNodesWiredToIt() throws Exception {
        ShellFixture.Result r = f.at(ahu, "wiretrace");
        // Every associated node is followed by ", ", the last one too, so the lines end with a
        // trailing space.
        assertEquals("Trend Node --> Associated microblock/expression nodes\n"
                + "==========     ======================================\n"
                + "fan/trend --> exp/in1, fan, fan/out, \n"
                + "*temp/tlog --> temp, \n", r.out, r.err);
        // From exp/in1, offset 16 leads back through fan/out to fan/trend.
        assertEquals(ahu + "/fan/trend\n", f.at(ahu + "/exp/in1", "wiretrace findmytrend").out);
        assertEquals("true\nTrend: " + ahu + "/fan/trend\n", f.at(ahu, "wiretrace iscolortrended").out);
        assertEquals("true\nTrend: " + ahu + "/temp/tlog\n", f.at(ahu + "/temp", "wiretrace isprimetrended").out);
        assertEquals(" Trend IS Color Type.\n", f.at(ahu + "/temp/tlog", "wiretrace iscolortype").out);
    }

    @Test
    void listsTheWiresAndTheirConnections() throws Exception {
        ShellFixture.Result r = f.at(ahu + "/fan", "wiretrace connections");
        // The text is compared exactly, including the "\n\r\n" after the connections block, so any
        // change of format breaks this test.
        assertEquals("Wires: \n   fan/out - bfile,FILE:3,16,4\nInWires: \n   exp/in1 - bfile,FILE:3,16,4\n   sp - bfile,FILE:3,20,4\n"
                + "Connections: \n Output 0\n   fan/out\n   exp/in1\n\r\nAll Trends Found: \n   temp/tlog\n"
                + "Show nodes with WIRETRACE attribute\n   fan/out --> out\nShow nodes with wt_reference attribute\n", r.out, r.err);
    }

    @Test
    void aNodeNoTrendLogsAndBadArgumentsAreReported() throws Exception {
        ShellFixture.Result r = f.at(ahu + "/sp", "wiretrace findmytrend");
        // sp reads offset 20, which nothing drives, so it has no trend.
        assertTrue(r.err.contains("No trend logs " + ahu + "/sp"), r.err);
        // An empty ~color on the definition is expected to turn iscolortrended to false.
        CoreDatabaseServer.putNode(def + "/~color", "");
        assertEquals("false\n", f.at(ahu, "wiretrace iscolortrended").out);
        assertTrue(f.at(ahu + "/sp", "wiretrace iscolortype").err.contains("No trend log at " + ahu + "/sp"));
        // An unknown subcommand prints the usage on out, not err.
        assertTrue(f.at(ahu, "wiretrace bogus").out.startsWith("Command not recognized.\nwiretrace ...."));
        // The network node has no equipment at or above it.
        assertTrue(f.at(f.net, "wiretrace show").err.startsWith("No equipment at or above " + f.net));
    }
}
