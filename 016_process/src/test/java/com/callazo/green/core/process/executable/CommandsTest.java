/*
 * Runs single gsh lines through ShellFixture and checks their exit status and output. The lines
 * cover help listings, developer and support challenges, a file signature check, the timed-events
 * listing and showvalue. The developer-mode checks show that hidden commands stay out of help and
 * refuse to run after a denied challenge. The timed-event test registers an event only for its own
 * checks and always unschedules it. The showvalue test writes nodes into the database and searches
 * below one of them.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandsTest {
    @Test
    void helpListsCommandsAndShowsUsage() throws Exception {
        // gsh runs one line with the given standard input; status 0 and the gsh entry in the list
        // show that help worked.
        ShellFixture.Result list = ShellFixture.gsh("help", "");
        assertEquals(0, list.status, list.err);
        assertTrue(list.out.contains("gsh "), list.out);
        // hidden and developer commands are not listed outside developer mode
        assertFalse(list.out.contains("loginprompt"), list.out);
        assertFalse(list.out.contains("sysprop"), list.out);
        ShellFixture.Result one = ShellFixture.gsh("help gsh", "");
        assertTrue(one.out.contains("usage: gsh [<options>]"), one.out);
        // Asking help for a developer command outside developer mode fails with status 2 instead
        // of showing usage.
        assertEquals(2, ShellFixture.gsh("help sysprop", "").status);
    }

    @Test
    void developerChallengeRefusesEveryResponse() throws Exception {
        // The response 1234 is refused with status 127, and developer mode stays off.
        ShellFixture.Result r = ShellFixture.gsh("sudev response 1234", "");
        assertEquals(127, r.status, r.err);
        assertTrue(r.out.contains("Developer access denied"), r.out);
        // developer-only commands stay refused
        ShellFixture.Result sysprop = ShellFixture.gsh("sysprop a.b 1", "");
        assertEquals(2, sysprop.status);
        assertTrue(sysprop.err.contains("only in developer mode"), sysprop.err);
    }

    @Test
    void supportChallengeNeedsALoggedInUser() throws Exception {
        // Outside a login the support challenge is rejected, whatever the response.
        ShellFixture.Result r = ShellFixture.gsh("susupport response 1234", "");
        assertEquals(2, r.status);
        assertTrue(r.out.contains("only be run when logged into the shell"), r.out);
    }

    @Test
    void unsignedPropertiesFileIsBad() throws Exception {
        // The license.properties checked here carries no valid signature, so the check must report
        // it as bad.
        ShellFixture.Result r = ShellFixture.gsh("checkfilesig license.properties license", "");
        assertTrue(r.out.contains("signature on license.properties is bad"), r.out);
    }

    @Test
    void timedEventsAreListed() throws Exception {
        // An event whose run does nothing, so scheduling it has no effect beyond appearing in the
        // listing.
        TimedEvent event = new TimedEvent() {
            public void run() {
            }

            public String getName() {
                return "Test event";
            }
        };
        event.schedule(3600);
        try {
            ShellFixture.Result r = ShellFixture.gsh("timedevents", "");
            assertEquals(0, r.status, r.err);
            assertTrue(r.out.contains("Test event"), r.out);
        } finally {
            // Unscheduling in finally removes the event even when an assertion fails, and the last
            // check proves it has left the list.
            event.unschedule();
        }
        assertFalse(ShellFixture.gsh("timedevents", "").out.contains("Test event"));
    }

    @Test
    void showvalueFindsValuesByNameBelowTheCurrentNode() throws Exception {
        ShellFixture.start();
        // Two x values below sv, a y that does not match the name, and an x outside sv that must
        // not be found.
        CoreDatabaseServer.putNode("/trees/geographic/sv/a/x", "1");
        CoreDatabaseServer.putNode("/trees/geographic/sv/b/x", "2");
        CoreDatabaseServer.putNode("/trees/geographic/sv/b/y", "3");
        CoreDatabaseServer.putNode("/trees/network/x", "4");
        ShellFixture.Result all = ShellFixture.gsh("gsh -n /trees/geographic/sv -c showvalue x", "");
        assertEquals(0, all.status, all.err);
        // Output lines are joined with spaces whatever the line ending, giving 1 2, a before b.
        assertEquals("1 2", String.join(" ", all.out.trim().split("\\R")));
        // The second argument filters by value, leaving only 2.
        ShellFixture.Result matching = ShellFixture.gsh("gsh -n /trees/geographic/sv -c showvalue x 2", "");
        assertEquals("2", matching.out.trim());
    }
}
