/*
 * Runs the about command through gsh and checks its report. It covers applied updates, database
 * statistics, the unverified licence line, JVM properties wrapped into columns and the status for
 * an unknown option.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AboutTest {
    @Test
    void showsAppliedUpdatesAndTheDatabases() throws Exception {
        File updates = new File(ShellFixture.start(), "updates");
        updates.mkdirs();
        // The files are written in reverse order, and their type differs in case (patch and
        // PATCH). Both must still appear under PATCH, with p1 before p2.
        Files.write(new File(updates, "p2.zip.applied").toPath(),
                "type=patch\ncreated=2026-02-01\napplied=2026-03-02 10:00\nnotes=second\n".getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(updates, "p1.zip.applied").toPath(),
                "type=PATCH\ncreated=2026-01-01\napplied=2026-03-01 10:00\nnotes=first\n".getBytes(StandardCharsets.ISO_8859_1));

        ShellFixture.Result r = ShellFixture.gsh("about -p -d", "");

        assertEquals(0, r.status, r.err);
        String out = r.out;
        assertTrue(out.contains("Updates of type:PATCH"), out);
        assertFalse(out.contains("Updates of type:RELEASE"), out);
        assertTrue(out.indexOf("Update  : p1.zip") < out.indexOf("Update  : p2.zip"), out);
        assertTrue(out.contains("Notes   : second"), out);
        assertTrue(out.contains("Statistics for core database:"), out);
        assertTrue(out.contains("nodes.properties"), out);
        // JVM properties appear only with -j, which is not given here.
        assertFalse(out.contains("JVM Properties"), out);
    }

    @Test
    void licenceIsShownUnverified() throws Exception {
        // "ab" must be accepted as a name for about.
        ShellFixture.Result r = ShellFixture.gsh("ab -l", "");
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.contains("Licensed to: (no verified licence)"), r.out);
        assertTrue(r.out.contains("not verified"), r.out);
    }

    @Test
    void jvmPropertiesAreWrappedIntoColumns() throws Exception {
        System.setProperty("test.about.long", "x".repeat(70));
        try {
            ShellFixture.Result r = ShellFixture.gsh("about -j", "");
            // The 70-character value wraps: the first row holds the name padded to 30 columns and
            // 50 x's.
            assertTrue(r.out.contains(String.format("%-30s%s", "test.about.long", "x".repeat(50))), r.out);
            // The remaining 20 x's go on a row with an empty 30-column name, padded to 50.
            assertTrue(r.out.contains(String.format("%-30s%-50s", "", "x".repeat(20))), r.out);
        } finally {
            // Cleared in finally so the property does not leak into later tests in the same JVM.
            System.clearProperty("test.about.long");
        }
        // An unknown option must give status 2.
        assertEquals(2, ShellFixture.gsh("about -q", "").status);
    }
}
