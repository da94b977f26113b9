/*
 * Tests the single-instance lock and logging in. One test talks to the running copy through the
 * port named in Data/run.lock. Another calls the private _checkForOtherInstance reflectively to
 * show that an empty lock file is replaced by one naming this copy's port. The GUI tests log out,
 * fail with a wrong password, and then log in, including the case where the ENTER that closes the
 * error message is released in the next login screen.
 */
package com.taltevex.cmapp;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.cmapp.ui.LoginScreen;

import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPasswordField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {
    @BeforeAll
    static void start() throws Exception { TestApp.start(); }

    @org.junit.jupiter.api.AfterEach
    void tidy() throws Exception { if (Ui.display()) Ui.tidy(); }

    @Test
    void runningCopyAnswersTheSingleInstanceHandshake() throws Exception {
        // What a second copy does at start: read Data/run.lock and greet the port it names
        int port = Integer.parseInt(Files.readAllLines(new File("Data", "run.lock").toPath()).get(0));
        // writeUTF and readUTF send a two-byte length followed by modified UTF-8, so both sides
        // must use that same framing.
        try (Socket s = new Socket(InetAddress.getLocalHost(), port)) {
            new DataOutputStream(s.getOutputStream()).writeUTF("Hi, Client Manager!");
            assertEquals("Client Manager", new DataInputStream(s.getInputStream()).readUTF());
        }
    }

    @Test
    void anEmptyLockFileLeftByACrashCountsAsStale(@org.junit.jupiter.api.io.TempDir File dir) throws Exception {
        File lock = new File(dir, "run.lock");
        assertTrue(lock.createNewFile());
        // The method is private and static, so it is opened with setAccessible and invoked with a
        // null target, the folder and no arguments.
        java.lang.reflect.Method check = CMApplication.class.getDeclaredMethod("_checkForOtherInstance", File.class, String[].class);
        check.setAccessible(true);
        check.invoke(null, dir, new String[0]);
        // The first line of the rewritten lock must parse as a positive number.
        assertTrue(Integer.parseInt(Files.readAllLines(lock.toPath()).get(0)) > 0, "a new lock names this copy's port");
    }

    @Test
    void logoutThenWrongPasswordThenRightPassword() throws Exception {
        assumeTrue(Ui.display());
        assertNotNull(CMApplication.getMainWindow(), "the start-up login opened the main window");
        // The login tests rely on the preferences requiring a password.
        assertTrue(ClientManager.getPrefs().isPasswordRequired());

        // A one-element array lets the lambda on the event thread hand back the screen that logout
        // returns.
        LoginScreen[] ls = new LoginScreen[1];
        Ui.edt(() -> ls[0] = CMApplication.logout());
        assertNotNull(ls[0]);
        // After logout there is no main window until a login succeeds.
        assertNull(CMApplication.getMainWindow());

        CompletableFuture<String> msg = Ui.answer("OK");
        TestApp.login("Open Sesame");
        assertTrue(Ui.shown(msg).startsWith("Password is incorrect"));
        // A wrong password leaves the application logged out.
        assertNull(CMApplication.getMainWindow());

        TestApp.login(TestApp.PASSWORD);
        assertNotNull(CMApplication.getMainWindow());
    }

    @Test
    void enterThatClosesTheWrongPasswordMessageDoesNotCheckAgain() throws Exception {
        assumeTrue(Ui.display());
        Ui.edt(CMApplication::logout);
        LoginScreen ls = Ui.waitFor(() -> Ui.find(LoginScreen.class, null));
        JPasswordField f = Ui.find(ls, JPasswordField.class, null);
        CompletableFuture<String> msg = Ui.answer("OK");
        // invokeLater returns without waiting, so the test thread goes straight on while the event
        // thread sets the text and presses ENTER.
        javax.swing.SwingUtilities.invokeLater(() -> { f.setText("Open Sesame"); enter(f, KeyEvent.KEY_PRESSED); });
        assertTrue(Ui.shown(msg).startsWith("Password is incorrect"));

        // ENTER pressed on the message's OK is let go in the new login screen's field
        LoginScreen next = Ui.waitFor(() -> Ui.find(LoginScreen.class, x -> x != ls));
        // Only the release of ENTER reaches the new field, as when the press closed the message's
        // OK.
        javax.swing.SwingUtilities.invokeLater(() -> enter(Ui.find(next, JPasswordField.class, null), KeyEvent.KEY_RELEASED));
        Ui.edt(() -> { });
        // Without a second message, the release did not start another password check.
        assertNull(Ui.find(javax.swing.JOptionPane.class, null), "no second message");
        assertTrue(next.isShowing());
        TestApp.login(TestApp.PASSWORD);
        assertNotNull(CMApplication.getMainWindow());
    }

    /**
     * The event has no modifiers and carries VK_ENTER with '\n', and it is sent straight to the
     * field.
     */
    private static void enter(JPasswordField f, int id) {
        f.dispatchEvent(new KeyEvent(f, id, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
    }
}
