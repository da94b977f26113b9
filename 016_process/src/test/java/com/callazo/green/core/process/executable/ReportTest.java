/*
 * Tests the report command run through gsh. A core query reads an XML query file and writes result
 * rows and a meta file. A request type it doesn't know is rejected as malformed, and report run
 * fails without the web layer's formatter. The first test creates two nodes with one audit comment
 * each and runs the command at a parent of only one of them, so the output shows which records the
 * allow-location condition keeps.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportTest {
    @TempDir
    Path dir;

    @Test
    void coreQueryWritesTheAuditRecordsAtTheCurrentLocation() throws Exception {
        ShellFixture.start();
        CoreDatabaseServer.putNode("/trees/geographic/rep/ahu", "");
        CoreDatabaseServer.putNode("/trees/geographic/elsewhere", "");
        CoreDataSession session = CoreDataSession.open();
        // Only the first comment lies under /trees/geographic/rep, where the command runs. Its
        // angle brackets also check XML escaping on the way in and out.
        AuditLog.logComment(Operator.getRootOperator(), session.getExpectedNode("/trees/geographic/rep/ahu"), "fan <on>", "");
        AuditLog.logComment(Operator.getRootOperator(), session.getExpectedNode("/trees/geographic/elsewhere"), "not here", "");
        Path query = dir.resolve("q.xml");
        // In the attribute, the escaped &lt;on&gt; reads back as "fan <on>", matching the first
        // comment's description.
        Files.write(query, ("<query><audit-record><where><equals field='allow-location' value='true'/>"
                + "<equals field='description' value='fan &lt;on&gt;'/></where></audit-record></query>").getBytes(StandardCharsets.UTF_8));
        Path out = dir.resolve("out.xml");
        Path meta = dir.resolve("meta.xml");

        // The -n option gives the location and -c the command line. The three arguments are the
        // query file, the rows file and the meta file.
        ShellFixture.Result r = ShellFixture.gsh("gsh -n /trees/geographic/rep -c \"report core " + query + " " + out + " " + meta + "\"", "");

        assertEquals(0, r.status, r.err + r.out);
        assertTrue(r.out.contains("Completed report in"), r.out);
        String rows = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        assertTrue(rows.contains("<string name=\"description\">fan &lt;on&gt;</string>"), rows);
        assertFalse(rows.contains("not here"), rows);
        String metaInfo = new String(Files.readAllBytes(meta), StandardCharsets.UTF_8);
        // The meta file records one row for the audit-record request and the location the report
        // ran at.
        assertTrue(metaInfo.contains("<request name=\"audit-record\" rows=\"1\" />"), metaInfo);
        assertTrue(metaInfo.contains("<location path=\"/trees/geographic/rep\" />"), metaInfo);
    }

    @Test
    void unknownRequestIsAMalformedQuery() throws Exception {
        Path query = dir.resolve("bad.xml");
        // The query holds a trend-sample request, which the core query does not know, so the
        // command ends with status 2.
        Files.write(query, "<query><trend-sample/></query>".getBytes(StandardCharsets.UTF_8));
        ShellFixture.Result r = ShellFixture.gsh("report core " + query, "");
        assertEquals(2, r.status);
        assertTrue(r.out.contains("Unknown request trend-sample"), r.out);
    }

    @Test
    void runNeedsTheWebLayersFormatter() throws Exception {
        ShellFixture.start();
        CoreDatabaseServer.putNode("/defs/reports/daily", "");
        // The report definition node exists, yet running it fails with status 2 because no
        // formatter is available. A definition that does not exist also gives status 2.
        ShellFixture.Result r = ShellFixture.gsh("report run builtin daily " + dir.resolve("daily.pdf"), "");
        assertEquals(2, r.status);
        assertTrue(r.err.contains("Error running report:report formatting is not available"), r.err);
        assertEquals(2, ShellFixture.gsh("report run builtin nosuch x.pdf", "").status);
    }
}
