/*
 * Checks through gsh that "ajaxdebug request" captures requests of realm1 to a file and that
 * "clear request" stops the capture and removes the file. It also checks that an unknown
 * subcommand or a file that cannot be opened is reported on standard output.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AjaxdebugTest {
    @Test
    void capturesRequestsToAFileUntilCleared() throws Exception {
        File log = new File(ShellFixture.start(), "requests.log");
        assertEquals(0, ShellFixture.gsh("ajaxdebug request " + log.getAbsolutePath(), "").status);
        OutputStream capture = Ajaxdebug.getRequestOutputStream("realm1");
        assertNotNull(capture);
        // What is written through the capture stream must reach the file once flushed.
        capture.write("GET x".getBytes());
        capture.flush();
        assertEquals("GET x", new String(Files.readAllBytes(log.toPath())));
        // Only request capture was turned on, so there is no response stream.
        assertNull(Ajaxdebug.getResponseOutputStream("realm1"));

        ShellFixture.gsh("ajaxdebug clear request", "");
        assertNull(Ajaxdebug.getRequestOutputStream("realm1"));
        // Clearing also deletes the capture file.
        assertFalse(log.exists());
        ShellFixture.Result unknown = ShellFixture.gsh("ajaxdebug bogus", "");
        assertTrue(unknown.out.contains("Unknown reporttrace command [bogus]"), unknown.out);
    }

    @Test
    void aCaptureFileThatCannotBeOpenedIsReportedAndNotUsed() throws Exception {
        File log = new File(ShellFixture.start(), "first.log");
        ShellFixture.gsh("ajaxdebug request " + log.getAbsolutePath(), "");
        // The path lies under first.log, which is a file rather than a directory, so it cannot be
        // opened.
        ShellFixture.Result r = ShellFixture.gsh("ajaxdebug request " + new File(log, "no/such.log").getAbsolutePath(), "");
        assertEquals(2, r.status, r.out);
        assertTrue(r.out.contains("Unable to open capture file"), r.out);
        // After the failure, no request stream is set any more, not even the earlier first.log
        // capture.
        assertNull(Ajaxdebug.getRequestOutputStream("realm1"));
    }
}
