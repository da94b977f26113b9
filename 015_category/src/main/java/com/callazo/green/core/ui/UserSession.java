package com.callazo.green.core.ui;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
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

    private static final CJTrace trace = new CJTrace(UserSession.class);
    private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private final int id;
    protected final Operator operator;
    private final String uiType;
    private final boolean interactive;
    private volatile boolean developer;
    private volatile boolean active = true;
    private volatile boolean expired;
    private volatile boolean showLogic;
    private volatile CoreNode currentLocation;
    private volatile long lastNavigation = System.currentTimeMillis();
    /** Minutes without navigation after which the session expires; 0 for never. */
    private volatile int navigationTimeout;
    private final Hashtable<String, Object> values = new Hashtable<String, Object>();
    private ErrorManager errorManager;
    /** The ids of the sessions opened from this one (a web UI's other windows). */
    protected final List<Integer> childIds = Collections.synchronizedList(new ArrayList<Integer>());

    /** Is told when sessions start and end. */
    public interface Listener {
        void sessionActivated(UserSession session);

        void sessionClosed(UserSession session);

        /** The session's user navigated. */
        default void sessionNavigated(UserSession session) {
        }
    }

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

    public void setIsDeveloper(boolean enabled) throws CJInvalidSessionException {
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

    public void setIsSupportEnabledFlag(boolean enabled) throws CJInvalidSessionException {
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
        boolean wasActive;
        synchronized (this) {
            wasActive = active;
            active = false;
        }
        if (wasActive) {
            for (Listener listener : listeners)
                listener.sessionClosed(this);
        }
    }

    /** Whether the session is open (not yet closed). */
    public boolean isActive() {
        return active;
    }

    /** Marks the session expired and closes it. */
    public void expire() {
        expired = true;
        close();
    }

    /** Whether the session ended: closed, expired, or idle longer than its navigation timeout. */
    public boolean isExpired() {
        if (expired || !active)
            return true;
        int timeout = navigationTimeout;
        return timeout > 0 && getNavigationIdleTime() > timeout * 60000L;
    }

    /** Closes every listed session that has expired (see isExpired). */
    public static void closeExpired() {
        for (UserSession session : sessions) {
            if (session.isExpired()) {
                if (trace.general) trace.info("Closing expired session " + session.getId());
                session.close();
            }
        }
    }

    /** The user navigated (asked for a page). */
    public void navigated() {
        lastNavigation = System.currentTimeMillis();
        for (Listener listener : listeners)
            listener.sessionNavigated(this);
    }

    public void setLastNavigation(long millis) {
        lastNavigation = millis;
    }

    /** Milliseconds since the user last navigated. */
    public long getNavigationIdleTime() {
        return System.currentTimeMillis() - lastNavigation;
    }

    /** Takes the navigation timeout again from getOperatorSpecificNavTimeout. */
    public void recalculateNavigationTimeout() {
        navigationTimeout = getOperatorSpecificNavTimeout();
    }

    /**
     * The navigation timeout of the session's operator, in minutes (0 for none): the system setting
     * /trees/config/system/uisettings/navigationtimeout, 0 when it is not set.
     */
    protected int getOperatorSpecificNavTimeout() {
        return getIntSetting("/trees/config/system/uisettings/navigationtimeout", 0);
    }

    /** Tells the listeners that the session is ready for use. */
    protected void fireSessionActivated() {
        for (Listener listener : listeners)
            listener.sessionActivated(this);
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The open session of the id. */
    public static UserSession findSession(int id) throws CJInvalidSessionException {
        for (UserSession session : sessions) {
            if (session.getId() == id && session.isActive())
                return session;
        }
        throw new CJInvalidSessionException("No user session " + id);
    }

    /** The open session of the id (in text); null when there is none or the text is no number. */
    public static UserSession findSessionUnchecked(String id) {
        try {
            return findSession(Integer.parseInt(id.trim()));
        } catch (NumberFormatException | CJInvalidSessionException | NullPointerException e) {
            return null;
        }
    }

    /**
     * The open session of the id, only when it belongs to the caller: its verification key (for a
     * web session, its HTTP session's id) is the given one.
     */
    public static UserSession getVerifiedSession(int id, String verificationKey) throws CJInvalidSessionException {
        UserSession session = findSession(id);
        String key = session.getVerificationKey();
        if (key == null || verificationKey == null || !key.equalsIgnoreCase(verificationKey))
            throw new CJInvalidSessionException("User session " + id + " does not belong to this login");
        return session;
    }

    /** What proves that a request belongs to this session (see getVerifiedSession); none here. */
    public String getVerificationKey() {
        return null;
    }

    public static List<UserSession> getUserSessionsByUIType(String uiType) {
        List<UserSession> result = new ArrayList<UserSession>();
        for (UserSession session : sessions) {
            if (session.getUIType().equals(uiType))
                result.add(session);
        }
        return result;
    }

    /** The ids of the sessions opened from this one (a copy). */
    public List<Integer> getChildIds() {
        synchronized (childIds) {
            return new ArrayList<Integer>(childIds);
        }
    }

    public void removeChildId(int id) {
        childIds.remove(Integer.valueOf(id));
    }

    /** The session's values by name. */
    public Object get(String key) {
        return values.get(key);
    }

    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    /** Keeps the value under the key; a value the key already has stays unless replace is set. The value the key had is returned. */
    public Object put(String key, Object value, boolean replace) {
        return replace ? values.put(key, value) : values.putIfAbsent(key, value);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    public Enumeration<Object> elements() {
        return values.elements();
    }

    public String getDisplayName() {
        return operator.getDisplayName();
    }

    /** The name of the session's user interface. */
    public String getUITypeString() {
        return uiType;
    }

    public CoreNode getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(CoreNode location) {
        currentLocation = location;
    }

    public boolean isShowLogic() {
        return showLogic;
    }

    public void setShowLogic(boolean showLogic) {
        this.showLogic = showLogic;
    }

    /** Whether developer mode is on for the whole product or for this session. */
    public boolean isDeveloper() {
        return CJProduct.isDeveloper() || developer;
    }

    /**
     * The user's date format: 1 month/day/year, 2 day/month/year, 3 year/month/day, other values the
     * language's own order (system setting /trees/config/system/date_format, default 1).
     */
    public int getDateFormat() {
        return getIntSetting("/trees/config/system/date_format", 1);
    }

    /** The user's time format: 1 12-hour, 0 24-hour (system setting /trees/config/system/time_format, default 1). */
    public int getTimeFormat() {
        return getIntSetting("/trees/config/system/time_format", 1);
    }

    public boolean uses12HourTimeFormat() {
        return getTimeFormat() == 1;
    }

    private static int getIntSetting(String path, int defaultValue) {
        String value = CoreDatabaseServer.isDatabaseAvailable() ? CoreDatabaseServer.getNodeValue(path) : null;
        try {
            return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The session's errors and notices, in the operator's language. */
    public synchronized ErrorManager getErrorManager() {
        if (errorManager == null)
            errorManager = new ErrorManager(operator.getUserLocale());
        return errorManager;
    }

    /** Shows a message to the user: it is kept until the user's pages take it. */
    public void handleUserNotification(ErrorManager manager, ErrorManager.ErrorMessage message) {
        manager.addUserError(message);
    }

    public void logCriticalError(int errornum, String detailText, boolean notifyUser) {
        logCriticalError(errornum, detailText, notifyUser, null);
    }

    public void logCriticalError(int errornum, String detailText, boolean notifyUser, Object[] errorArguments) {
        log("Critical error", errornum, detailText, notifyUser, errorArguments, false);
    }

    public void logError(int errornum, String detailText, boolean notifyUser) {
        logError(errornum, detailText, notifyUser, null);
    }

    public void logError(int errornum, String detailText, boolean notifyUser, Object[] errorArguments) {
        log("Error", errornum, detailText, notifyUser, errorArguments, false);
    }

    public void logInfo(int errornum, String detailText, boolean notifyUser) {
        logInfo(errornum, detailText, notifyUser, null);
    }

    public void logInfo(int errornum, String detailText, boolean notifyUser, Object[] errorArguments) {
        if (trace.on) trace.info("Session " + id + ": " + errornum + " " + detailText);
        if (notifyUser)
            notify(errornum, detailText, errorArguments, true);
    }

    /** Shows the error to the user without logging it. */
    public void notifyUserOfError(int errornum, String detailText) {
        notifyUserOfError(errornum, detailText, null);
    }

    public void notifyUserOfError(int errornum, String detailText, Object[] errorArguments) {
        notify(errornum, detailText, errorArguments, false);
    }

    /** Shows a notice to the user. */
    public void notifyUser(int errornum, String detailText) {
        notifyUser(errornum, detailText, null);
    }

    public void notifyUser(int errornum, String detailText, Object[] errorArguments) {
        notify(errornum, detailText, errorArguments, true);
    }

    private void log(String kind, int errornum, String detailText, boolean notifyUser, Object[] args, boolean infoOnly) {
        CJProduct.logFault(kind + " " + errornum + " in session " + id + " (" + operator.getLoginName() + "): " + detailText);
        if (notifyUser)
            notify(errornum, detailText, args, infoOnly);
    }

    private void notify(int errornum, String detailText, Object[] args, boolean infoOnly) {
        ErrorManager manager = getErrorManager();
        handleUserNotification(manager, manager.createMessage(errornum, detailText, args, infoOnly));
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
