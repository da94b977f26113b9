package com.taltevex.cmapp;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Test support: plays the user at the program's dialogs, as someone at the screen would. */
final class Ui {
    private static final java.util.Set<Thread> WATCHERS = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final Map<Object, Boolean> HANDLED = Collections.synchronizedMap(new WeakHashMap<>());

    static boolean display() { return !GraphicsEnvironment.isHeadless(); }

    /** Runs r on the event thread and waits for it (at most 30 s, so a stuck dialog fails the test). */
    static void edt(Runnable r) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) { r.run(); return; }
        CompletableFuture<Void> f = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try { r.run(); f.complete(null); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        try { f.get(30, TimeUnit.SECONDS); }
        catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw (Error) e.getCause();
        }
    }

    /** Closes every window the test left open, except the main window and the login screen; the
     *  program's own windows are closed as the user closes them, without saving. */
    static void tidy() throws Exception {
        for (Thread t : WATCHERS) t.interrupt();
        WATCHERS.clear();
        Component main = CMApplication.getMainWindow() == null ? null : CMApplication.getMainWindow().getTopLevelAncestor();
        for (Window w : Window.getWindows()) {
            if (!w.isShowing() || w == main || w instanceof com.taltevex.cmapp.ui.LoginScreen) continue;
            if (w instanceof com.taltevex.clientmanager.ui.CMWindow) {
                CompletableFuture<String> prompt = answer("Don't Save");
                edt(() -> ((com.taltevex.clientmanager.ui.CMWindow) w).close(false));
                prompt.cancel(true);
            }
            edt(w::dispose);
        }
        for (Thread t : WATCHERS) t.interrupt();
        WATCHERS.clear();
    }

    /** Polls (up to 20 s) until s gives a non-null value. */
    static <T> T waitFor(Supplier<T> s) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T v = s.get();
            if (v != null) return v;
        }
        throw new AssertionError("timed out waiting");
    }

    /** The first showing component of the given kind, in any window. */
    static <T extends Component> T find(Class<T> cls, Predicate<T> p) {
        for (Window w : Window.getWindows())
            if (w.isShowing()) { T c = find(w, cls, p); if (c != null) return c; }
        return null;
    }

    static <T extends Component> T find(Component root, Class<T> cls, Predicate<T> p) {
        if (cls.isInstance(root) && (p == null || p.test(cls.cast(root)))) return cls.cast(root);
        if (root instanceof Container)
            for (Component c : ((Container) root).getComponents()) { T f = find(c, cls, p); if (f != null) return f; }
        return null;
    }

    /** Answers the next option pane that shows: types reply(message) when it asks for input, then
     *  presses the named button. The future gives the message that was shown. */
    static CompletableFuture<String> answer(String button, Function<String, String> reply) {
        CompletableFuture<String> f = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            try {
                JOptionPane pane = waitFor(() -> find(JOptionPane.class, x -> !HANDLED.containsKey(x)));
                HANDLED.put(pane, true);
                String msg = String.valueOf(pane.getMessage());
                AbstractButton b = waitFor(() -> find(pane, AbstractButton.class, x -> button.equals(x.getText())));
                JTextField in = find(pane, JTextField.class, null);
                SwingUtilities.invokeLater(() -> {
                    if (in != null && reply != null) in.setText(reply.apply(msg));
                    b.doClick();
                });
                f.complete(msg);
            } catch (Throwable e) { f.completeExceptionally(e); }
            WATCHERS.remove(Thread.currentThread());
        });
        watch(t);
        return f;
    }

    static CompletableFuture<String> answer(String button) { return answer(button, null); }

    /** The message of an answered pane, waiting at most 20 s. */
    static String shown(CompletableFuture<String> f) throws Exception { return f.get(20, TimeUnit.SECONDS); }

    /** Presses a menu item of the main window's menu bar, without waiting for what it opens. */
    static void menu(String menu, String item) throws Exception {
        javax.swing.JMenuBar bar = waitFor(() -> CMApplication.getMainWindow() == null ? null
                : ((javax.swing.JFrame) CMApplication.getMainWindow().getTopLevelAncestor()).getJMenuBar());
        for (int i = 0; i < bar.getMenuCount(); i++) {
            javax.swing.JMenu m = bar.getMenu(i);
            if (m == null || !menu.equals(m.getText())) continue;
            for (int j = 0; j < m.getItemCount(); j++)
                if (m.getItem(j) != null && item.equals(m.getItem(j).getText())) {
                    javax.swing.JMenuItem mi = m.getItem(j);
                    SwingUtilities.invokeLater(mi::doClick);
                    return;
                }
        }
        throw new AssertionError("no menu item " + menu + " > " + item);
    }

    /** A private widget of a window's contents, read the way a form's field is reached. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Picks file in the next file chooser that shows. */
    static void choose(File file) {
        Thread t = new Thread(() -> {
            try {
                JFileChooser fc = waitFor(() -> find(JFileChooser.class, x -> !HANDLED.containsKey(x)));
                HANDLED.put(fc, true);
                SwingUtilities.invokeLater(() -> { fc.setSelectedFile(file); fc.approveSelection(); });
            } catch (InterruptedException e) { }
            WATCHERS.remove(Thread.currentThread());
        });
        watch(t);
    }

    private static void watch(Thread t) {
        t.setDaemon(true);
        WATCHERS.add(t);
        t.start();
    }
}
