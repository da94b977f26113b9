package com.callazo.green.core.ui;

import com.callazo.green.core.data.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A logged-in operator's session with the core, through one user interface (for example "telnet"
 * or a web UI). Every session is listed from its creation until close.
 */
public class UserSession {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final List<UserSession> sessions = new CopyOnWriteArrayList<UserSession>();

    private final int id;
    private final Operator operator;
    private final String uiType;
    private final boolean interactive;
    private volatile boolean developer;

    public UserSession(Operator operator, String uiType) {
        this(operator, uiType, true);
    }

    public UserSession(Operator operator, String uiType, boolean interactive) {
        this(operator, uiType, interactive, true, false);
    }

    /**
     * @param interactive whether a person works in the session (it then gets broadcast messages)
     * @param register    whether the session is listed among all sessions until it is closed
     * @param unused      kept for the callers' signature; it changes nothing here
     */
    public UserSession(Operator operator, String uiType, boolean interactive, boolean register, boolean unused) {
        this.id = nextId.getAndIncrement();
        this.operator = operator;
        this.uiType = uiType;
        this.interactive = interactive;
        if (register)
            sessions.add(this);
    }

    public int getId() {
        return id;
    }

    public Operator getOperator() {
        return operator;
    }

    public String getUIType() {
        return uiType;
    }

    public boolean isInteractive() {
        return interactive;
    }

    /** Whether developer mode was switched on for this session alone. */
    public boolean getIsDeveloperEnabledFlag() {
        return developer;
    }

    public void setIsDeveloper(boolean enabled) {
        developer = enabled;
    }

    /** How long support mode lasts once switched on: 8 hours, as developer mode. */
    public static final int SUPPORT_TIMEOUT_SECONDS = 8 * 60 * 60;

    private volatile boolean support;
    private final com.callazo.green.common.TimedEvent supportTimeout = new com.callazo.green.common.TimedEvent() {
        public void run() {
            support = false;
        }

        public String getName() {
            return "Expire Support Mode of session " + id;
        }
    };

    /** Whether support mode was switched on for this session (after a passed support challenge). */
    public boolean getIsSupportEnabledFlag() {
        return support;
    }

    public void setIsSupportEnabledFlag(boolean enabled) {
        support = enabled;
    }

    /** Switches support mode off after SUPPORT_TIMEOUT_SECONDS. */
    public void scheduleSupportTimeout() {
        supportTimeout.schedule(SUPPORT_TIMEOUT_SECONDS);
    }

    public void unscheduleSupportTimeout() {
        supportTimeout.unschedule();
    }

    /** Ends the session: it is no longer listed. */
    public void close() {
        supportTimeout.unschedule();
        sessions.remove(this);
    }

    public static List<UserSession> getAllUserSessions() {
        return new ArrayList<UserSession>(sessions);
    }

    public static List<UserSession> getAllInteractiveUserSessions() {
        List<UserSession> result = new ArrayList<UserSession>();
        for (UserSession session : sessions) {
            if (session.isInteractive())
                result.add(session);
        }
        return result;
    }
}
