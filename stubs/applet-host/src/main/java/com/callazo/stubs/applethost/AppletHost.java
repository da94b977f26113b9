/*
 * Stand-in for the browser with the Java plug-in that ran applets in a web page (Java 17 has
 * neither the plug-in nor appletviewer). It shows one applet in a Frame, gives it the code base
 * (by default http://127.0.0.1:8181/, a server on this machine) and the page's <param> values, and
 * a page window (PageWindow) for netscape.javascript.JSObject.getWindow. It calls init() and start()
 * as the plug-in did, and stop() and destroy() when the frame is closed or stop() is called.
 *
 * Start (the JDK's jdk.jsobject module must be kept out, see netscape.javascript.JSObject):
 *   java --limit-modules java.desktop,jdk.httpserver -cp stubs/applet-host/target/classes:APPLET_CLASSES \
 *     [-Dapplet.codebase=http://127.0.0.1:PORT/] [-Dapplet.page.functions=name1,name2] \
 *     com.callazo.stubs.applethost.AppletHost APPLET_CLASS [param=value ...]
 * Each page function named in applet.page.functions prints its call when the applet calls it.
 */
package com.callazo.stubs.applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppletHost implements AppletStub, AppletContext {
    private final URL codeBase;
    private final Map<String, String> params;
    private final PageWindow window;
    private final Map<String, InputStream> streams = new HashMap<>();
    private Frame frame;
    private Applet applet;
    private volatile boolean active;

    /** A host for a page at codeBase whose applet tag has the given <param> values (and width/height). */
    public AppletHost(URL codeBase, Map<String, String> params, PageWindow window) {
        this.codeBase = codeBase;
        this.params = new HashMap<>(params);
        this.window = window;
    }

    public PageWindow getWindow() {
        return window;
    }

    public Frame getFrame() {
        return frame;
    }

    /** Shows the applet in a frame and runs init() and start() on the calling thread. */
    public void start(Applet applet) throws Exception {
        this.applet = applet;
        applet.setStub(this);
        EventQueue.invokeAndWait(() -> {
            frame = new Frame(applet.getClass().getName());
            frame.add(applet, BorderLayout.CENTER);
            frame.setSize(size("width", 500), size("height", 150));
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    stop();
                }
            });
        });
        applet.init();
        EventQueue.invokeAndWait(() -> frame.setVisible(true));
        active = true;
        applet.start();
        // start() may add components; lay them out as the plug-in did.
        EventQueue.invokeAndWait(() -> frame.validate());
    }

    /** Runs stop() and destroy() and closes the frame. */
    public synchronized void stop() {
        if (!active) return;
        active = false;
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    private int size(String name, int dflt) {
        String v = params.get(name);
        return v == null ? dflt : Integer.parseInt(v.trim());
    }

    // AppletStub

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public URL getDocumentBase() {
        return codeBase;
    }

    @Override
    public URL getCodeBase() {
        return codeBase;
    }

    @Override
    public String getParameter(String name) {
        return params.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
        applet.setSize(width, height);
        if (frame != null) frame.pack();
    }

    // AppletContext

    @Override
    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    @Override
    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    @Override
    public Applet getApplet(String name) {
        return applet != null && name != null && name.equals(params.get("name")) ? applet : null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(applet == null ? Collections.emptyList() : Collections.singletonList(applet));
    }

    @Override
    public void showDocument(URL url) {
        System.out.println("showDocument: " + url);
    }

    @Override
    public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " in " + target);
    }

    @Override
    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    @Override
    public synchronized void setStream(String key, InputStream stream) {
        if (stream == null) streams.remove(key);
        else streams.put(key, stream);
    }

    @Override
    public synchronized InputStream getStream(String key) {
        return streams.get(key);
    }

    @Override
    public synchronized Iterator<String> getStreamKeys() {
        return new HashMap<>(streams).keySet().iterator();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: AppletHost APPLET_CLASS [param=value ...]");
            System.exit(2);
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String a : Arrays.copyOfRange(args, 1, args.length)) {
            int eq = a.indexOf('=');
            if (eq < 0) params.put(a, "");
            else params.put(a.substring(0, eq), a.substring(eq + 1));
        }
        PageWindow window = new PageWindow();
        for (String f : System.getProperty("applet.page.functions", "").split(",")) {
            String name = f.trim();
            if (name.isEmpty()) continue;
            window.define(name, callArgs -> {
                System.out.println("page: " + name + Arrays.toString(callArgs) + " called");
                return null;
            });
        }
        URL codeBase = new URL(System.getProperty("applet.codebase", "http://127.0.0.1:8181/"));
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        new AppletHost(codeBase, params, window).start(applet);
    }
}
