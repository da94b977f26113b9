package com.callazo.green.web.wizards;

import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A wizard a browser session runs through step by step (one at a time per session): it is kept
 * for the session from when it is made until the session removes it (at the latest when the
 * session closes).
 */
public abstract class WebWizard {

    private static final Map<WebBrowserSession, WebWizard> instances = new WeakHashMap<WebBrowserSession, WebWizard>();

    protected WebWizard(WebBrowserSession wbs) {
        synchronized (instances) {
            instances.put(wbs, this);
        }
    }

    /**
     * @return the session's wizard, or null if it runs none
     */
    public static WebWizard getInstance(WebBrowserSession wbs) {
        synchronized (instances) {
            return instances.get(wbs);
        }
    }

    public static void removeInstance(WebBrowserSession wbs) {
        synchronized (instances) {
            instances.remove(wbs);
        }
    }

    /**
     * Carries out the step the request asks for.
     */
    public abstract void doAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
}
