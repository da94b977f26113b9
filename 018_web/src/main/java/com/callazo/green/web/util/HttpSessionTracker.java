/*
 * Keeps a static map from session ID to HttpSession, guarded by a lock on the map, so other code
 * can look up a live session by its ID through findSession. The container calls the listener
 * methods, and they add or drop entries only while tracking is enabled. Sessions created before
 * enable(true) are therefore never found. Disabling tracking also clears the map.
 */
package com.callazo.green.web.util;

import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class HttpSessionTracker implements HttpSessionListener
{
    private static boolean enabled = false;

    private static HashMap sessionMap = new HashMap();

    public static void enable(boolean beenabled)
    {
        enabled = beenabled;

        if (!beenabled) {
            synchronized (sessionMap) {
                sessionMap.clear();
            }
        }
    }

    public void sessionCreated(HttpSessionEvent event)
    {
        HttpSession session = event.getSession();
        if (enabled)
        {
            synchronized (sessionMap)
            {
                sessionMap.put(session.getId(), session);
            }
        }
    }

    public void sessionDestroyed(HttpSessionEvent event)
    {
        HttpSession session = event.getSession();
        if (enabled)
        {
            synchronized (sessionMap)
            {
                sessionMap.remove(session.getId());
            }
        }
    }

    public static HttpSession findSession(String id)
    {
        HttpSession session;
        synchronized (sessionMap)
        {
            // Returns null for an unknown ID, and for any ID while tracking is off.
            session = (HttpSession) sessionMap.get(id);
        }
        return session;
    }
}
