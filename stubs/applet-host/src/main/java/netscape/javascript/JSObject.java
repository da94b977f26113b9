/*
 * Stand-in for netscape.javascript.JSObject of the browser's Java plug-in: the applet's handle on
 * the JavaScript window of the page that holds it. Java 17 has no plug-in, and its jdk.jsobject
 * module lacks getWindow(Applet), so code that uses this class must run with that module kept out
 * (java/javac --limit-modules java.desktop,jdk.httpserver).
 * getWindow gives the page window of the applet host it runs in (com.callazo.stubs.applethost.AppletHost).
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

import com.callazo.stubs.applethost.AppletHost;

public abstract class JSObject {
    protected JSObject() {
    }

    /** Evaluates a script in this JavaScript object (for a window: in the page). */
    public abstract Object eval(String script) throws JSException;

    /** The window of the page that holds the applet. */
    public static JSObject getWindow(Applet applet) throws JSException {
        AppletContext context = applet == null ? null : applet.getAppletContext();
        if (!(context instanceof AppletHost)) {
            throw new JSException("applet is not running in a page");
        }
        return ((AppletHost) context).getWindow();
    }
}
