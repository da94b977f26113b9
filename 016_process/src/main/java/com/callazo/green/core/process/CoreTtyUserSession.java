package com.callazo.green.core.process;

import com.callazo.green.common.BroadcastNotificationHandler;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;

/**
 * The session of an operator logged in at a terminal (telnet). Messages broadcast to all users
 * are shown on the terminal.
 */
public class CoreTtyUserSession extends UserSession implements BroadcastNotificationHandler {
    private final CoreWriter tty;

    public CoreTtyUserSession(Operator operator, CoreWriter tty) {
        super(operator, "telnet", true);
        this.tty = tty;
    }

    @Override
    public void broadcastMessage(String message) {
        tty.println();
        tty.println(message);
    }
}
