/*
 * Stand-in for the macOS-only Java extension com.apple.eawt.ApplicationEvent (absent from
 * Java 17): one application-menu event; a handler marks it handled to stop the default action.
 */
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
    private boolean _handled;

    public ApplicationEvent(Object source) { super(source); }

    public void setHandled(boolean handled) { _handled = handled; }
    public boolean isHandled() { return _handled; }
}
