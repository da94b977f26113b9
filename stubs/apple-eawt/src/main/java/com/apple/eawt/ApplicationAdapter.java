/*
 * Stand-in for the macOS-only Java extension com.apple.eawt.ApplicationAdapter (absent from
 * Java 17): an ApplicationListener whose handlers do nothing until overridden.
 */
package com.apple.eawt;

public class ApplicationAdapter implements ApplicationListener {
    public void handleAbout(ApplicationEvent e) { }
    public void handlePreferences(ApplicationEvent e) { }
    public void handleQuit(ApplicationEvent e) { }
}
