/*
 * Checks that notify broadcasts a message to open sessions, and that it refuses a call with no
 * arguments or from a non-administrator. Listening is a session that records each broadcast it
 * gets. Each test opens one, runs notify through the shell, and compares what the listener
 * received with what was sent. The listener is closed in finally, so it is not left open for later
 * tests.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.BroadcastNotificationHandler;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.green.core.ui.UserSession;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NotifyTest {
    /** A user interface that keeps what is broadcast to it. */
    private static class Listening extends UserSession implements BroadcastNotificationHandler {
        final List<String> messages = new ArrayList<String>();

        Listening(Operator operator) {
            // Opened with true as the third argument, where bobSession below passes false.
            super(operator, "test", true);
        }

        public void broadcastMessage(String message) {
            messages.add(message);
        }
    }

    @Test
    void sendsTheMessageToEveryInteractiveSession() throws Exception {
        ShellFixture.start();
        Listening listener = new Listening(Operator.getRootOperator());
        try {
            // The quoted words form one argument and the rest follow it: the expected text
            // prefixes the root operator's name and ends with a space after noon.
            ShellFixture.Result r = ShellFixture.gsh("notify \"server restart\" at noon", "");
            assertEquals(0, r.status, r.err);
            assertEquals(List.of("Message from Root: server restart at noon "), listener.messages);
        } finally {
            listener.close();
        }
    }

    @Test
    void emptyNotifyIsRefused() throws Exception {
        Listening listener = new Listening(Operator.getRootOperator());
        try {
            ShellFixture.Result r = ShellFixture.gsh("notify", "");
            assertEquals(2, r.status);
            assertTrue(r.err.contains("not enough arguments"), r.err);
            assertTrue(listener.messages.isEmpty(), listener.messages.toString());
        } finally {
            listener.close();
        }
    }

    @Test
    void operatorWithoutPrivilegeIsRefused() throws Exception {
        ShellFixture.start();
        // bob is a new operator who is not an Administrator, so notify must end with status 2 and
        // the listener must get nothing.
        Operator bob = Operator.addOperator("bob", "Bob", "pw".toCharArray());
        Listening listener = new Listening(Operator.getRootOperator());
        UserSession bobSession = new UserSession(bob, "test", false);
        try {
            ShellFixture.Result r = ShellFixture.gsh("notify hi", "", bobSession);
            assertEquals(2, r.status);
            assertTrue(r.err.contains("not an Administrator"), r.err);
            assertTrue(listener.messages.isEmpty());
        } finally {
            listener.close();
            bobSession.close();
        }
    }
}
