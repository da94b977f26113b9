/*
 * Hooks the application into the Apple application menu: building an instance turns on the
 * Preferences item and registers a listener for the About, Quit and Preferences menu events.
 */
package com.taltevex.cmapp.ui;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.taltevex.clientmanager.CMLogger;
import com.taltevex.cmapp.CMApplication;

import javax.swing.JOptionPane;

public class macBarHandler {

    public static void useApple() {
        new macBarHandler();
    }    

    public macBarHandler() {

        CMLogger.logDebug("Handling Apple Menu");

        final Application fApplication = Application.getApplication();
        fApplication.setEnabledPreferencesMenu(true);
        
        fApplication.addApplicationListener(new ApplicationAdapter() {
            public void handleAbout(ApplicationEvent e) {
                new AboutDialog();
                // Only the About handler marks its event as handled; the quit and preferences
                // handlers leave the event unmarked.
                e.setHandled(true);
            }

            public void handleQuit(ApplicationEvent e) {
                CMApplication.quit();
            }

            public void handlePreferences(ApplicationEvent e) {
                
                // The preferences window hangs off the main window, so until one exists the user
                // only gets an error dialog asking them to log in.
                if (CMApplication.getMainWindow() != null)
                    CMApplication.getMainWindow().openPrefsWindow();               
                else
                    JOptionPane.showMessageDialog(null,"Please login to ClientManager to change your preferences.", "Please login", JOptionPane.ERROR_MESSAGE );
                
            }
        });
    }
}
