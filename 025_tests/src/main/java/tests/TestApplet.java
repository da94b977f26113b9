package tests;

import java.applet.Applet;
import java.awt.Label;

import netscape.javascript.JSObject;

/**
 * This class is used to check wether the applets are running at the client's end.
 */
public class TestApplet extends Applet {
    public void start(){
        // Create and add the labels to show java applets are running
        Label l1 = new Label("  Java Applets are enabled.  ");
        add(l1);
        Label l2 = new Label(" Java Version: " + System.getProperty("java.version") +
                " from " + System.getProperty("java.vendor"));
        add(l2);
        // Runs on every start, so testAppletCallToJs is called again each time the applet
        // restarts.
        invokeJavascript();
    }

    public boolean canCallApplet(){
        return true;
    }
    public void invokeJavascript(){
        // Call the Java Script function in the window
        try{
            JSObject win = JSObject.getWindow(this);
            win.eval("testAppletCallToJs()");
        } catch (Exception e){
            System.out.println("Could not evaluate javascript: testAppletCallToJs()");
            e.printStackTrace();
        }
    }
}
