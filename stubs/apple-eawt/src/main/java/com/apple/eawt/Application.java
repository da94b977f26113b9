/*
 * Stand-in for the macOS-only Java extension com.apple.eawt.Application (absent from Java 17).
 * It routes the desktop's About, Preferences and Quit menu actions to the registered listeners
 * through java.awt.Desktop, where the platform supports those actions.
 */
package com.apple.eawt;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

public class Application {
    private static Application _instance;
    private final List<ApplicationListener> _listeners = new ArrayList<>();
    private boolean _prefsEnabled;

    public static synchronized Application getApplication() {
        if (_instance == null) _instance = new Application();
        return _instance;
    }

    private Application() {
        if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) return;
        Desktop d = Desktop.getDesktop();
        if (d.isSupported(Desktop.Action.APP_ABOUT))
            d.setAboutHandler(e -> fire(0));
        if (d.isSupported(Desktop.Action.APP_QUIT_HANDLER))
            d.setQuitHandler((e, response) -> {
                if (fire(2).isHandled()) response.performQuit(); else response.cancelQuit();
            });
    }

    public synchronized void setEnabledPreferencesMenu(boolean enable) {
        _prefsEnabled = enable;
        if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) return;
        Desktop d = Desktop.getDesktop();
        if (d.isSupported(Desktop.Action.APP_PREFERENCES))
            d.setPreferencesHandler(enable ? e -> fire(1) : null);
    }

    public synchronized boolean getEnabledPreferencesMenu() { return _prefsEnabled; }

    public synchronized void addApplicationListener(ApplicationListener l) { _listeners.add(l); }

    /** Sends one menu action (0 about, 1 preferences, 2 quit) to the listeners in order, until one
     *  marks it handled; for quit, a handled event lets the quit go on. */
    private ApplicationEvent fire(int what) {
        ApplicationListener[] ls;
        synchronized (this) { ls = _listeners.toArray(new ApplicationListener[0]); }
        ApplicationEvent ev = new ApplicationEvent(this);
        for (ApplicationListener l : ls) {
            if (what == 0) l.handleAbout(ev);
            else if (what == 1) l.handlePreferences(ev);
            else l.handleQuit(ev);
            if (ev.isHandled()) break;
        }
        return ev;
    }
}
