package com.taltevex.clientmanager.ui;

import com.taltevex.clientmanager.CMLogger;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a URL (a web page, or a file as a file: URL) in the user's default viewer.
 */
public class BrowserLauncher
{
    /**
     * Hands url to the desktop's browser; where Java has no desktop browse support, the
     * platform's opener program is run instead.
     * @param url The url to open
     * @throws IOException The url is malformed or no viewer could be started
     */
    public static void openURL(String url) throws IOException
    {
        URI uri;
        try {
            // Backslashes come from Windows paths in file URLs; spaces from file names.
            uri = new URI(url.replace('\\', '/').replace(" ", "%20"));
        } catch(URISyntaxException e) {
            throw new IOException("Not a valid URL: " + url, e);
        }

        if(!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
            && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            CMLogger.logDebug("BrowserLauncher: desktop browse " + uri);
            Desktop.getDesktop().browse(uri);
            return;
        }

        String os = System.getProperty("os.name").toLowerCase();
        String[] cmd;
        if(os.startsWith("windows"))
            cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", uri.toString() };
        else if(os.startsWith("mac"))
            cmd = new String[] { "open", uri.toString() };
        else
            cmd = new String[] { "xdg-open", uri.toString() };
        CMLogger.logDebug("BrowserLauncher: running " + cmd[0] + " " + uri);
        Runtime.getRuntime().exec(cmd);
    }
}
