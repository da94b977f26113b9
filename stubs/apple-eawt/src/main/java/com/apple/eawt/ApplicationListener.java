/*
 * Stand-in for the macOS-only Java extension com.apple.eawt.ApplicationListener (absent from
 * Java 17): the application-menu events a program can answer.
 */
package com.apple.eawt;

public interface ApplicationListener {
    void handleAbout(ApplicationEvent e);
    void handlePreferences(ApplicationEvent e);
    void handleQuit(ApplicationEvent e);
}
