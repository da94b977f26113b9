/*
 * Follows an unexpected error from the dialog that shows it, through the bug report window, to a
 * report posted to a local BugReportReceiver. The application learns the receiver's address from
 * the clientmanager.errorReportURL system property. start() sets that property after starting the
 * receiver, and stop() clears it and stops the receiver, so the tests share one receiver. Other
 * tests check that the help manual names each menu item, and that a report the server rejects
 * throws but can be sent again once the address is correct.
 */
package com.taltevex.cmapp;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.callazo.stubs.bugreport.BugReportReceiver;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.ErrorReport;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.ErrorReportWindow;
import com.taltevex.cmapp.ui.ManagerMenu;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ErrorReportTest {
    static BugReportReceiver receiver;
    @TempDir File tmp;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        receiver = new BugReportReceiver(0, null);
        // The property is set after the receiver exists, because its URL is only known then.
        System.setProperty("clientmanager.errorReportURL", receiver.getURL());
    }

    @AfterAll
    static void stop() {
        System.clearProperty("clientmanager.errorReportURL");
        receiver.stop();
    }

    @org.junit.jupiter.api.AfterEach
    void tidy() throws Exception { if (Ui.display()) Ui.tidy(); }

    @Test
    void anUnexpectedErrorIsShownAndReportedAsABug() throws Exception {
        assumeTrue(Ui.display());
        // Sets up the test game before the error, and the plugins field checked below must list
        // that game's id.
        TestApp.game();
        CompletableFuture<String> oops = Ui.answer("Report as Bug");
        // Throwing inside invokeLater makes the exception uncaught on the event thread, where the
        // application shows its error dialog.
        EventQueue.invokeLater(() -> { throw new IllegalStateException("boom in a handler"); });
        String shown = Ui.shown(oops);
        // The message must begin with the fixed wording and end with the exception's own message.
        assertTrue(shown.startsWith("An unexpected error has occurred") && shown.endsWith("boom in a handler"), shown);

        ErrorReportWindow w = Ui.waitFor(() -> Ui.find(ErrorReportWindow.class, null));
        // The reporter name field starts out filled from the preferences' name.
        assertEquals(com.taltevex.clientmanager.ClientManager.getPrefs().getName(), ((JTextComponent) Ui.field(w, "_wReporterName")).getText());
        CompletableFuture<String> thanks = Ui.answer("OK");
        Ui.edt(() -> {
            try {
                ((JTextArea) Ui.field(w, "_wStepsToReproduce")).setText("Opened a handler that throws");
                // save() submits the report, which shows the thank-you message answered above.
                w.save();
                CMWindow.close(w, false);
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        assertEquals("Thank you.  Your bug report has been submitted.", Ui.shown(thanks));

        // The report added last is taken to be this one.
        Map<String, String> r = receiver.getReports().get(receiver.getReports().size() - 1);
        assertEquals("com.taltevex.clientmanager", r.get("app"));
        assertEquals("2.2.0 (rev 0)", r.get("version"));
        assertEquals("Opened a handler that throws", r.get("stepsToReproduce"));
        // The error field names the exception class and the exception log holds its message.
        assertTrue(r.get("error").contains("java.lang.IllegalStateException") && r.get("exceptionLog").contains("boom in a handler"));
        assertTrue(r.get("plugins").contains(TestApp.GAME_ID + ",2,1,1:"), r.get("plugins"));

        // Help > Save Error Log... copies the log the report was made from
        File log = new File(tmp, "errors.log");
        // The file is queued before the menu so that the save dialog writes the log there.
        Ui.choose(log);
        Ui.menu("Help", "Save Error Log...");
        Ui.waitFor(() -> log.length() > 0 ? true : null);
        assertTrue(Files.readString(log.toPath()).contains("boom in a handler"));
    }

    @Test
    void helpContentsFindsAManualOfEveryMenuItem() throws Exception {
        // Help > Help Contents opens Manual.pdf from the working directory, target/run in the README
        String manual = new PdfTextExtractor(new PdfReader("../run/Manual.pdf")).getTextFromPage(1);
        java.util.Set<String> games = new java.util.HashSet<>();
        for (Object g : ClientManager.getGamePlugins().getAllGames()) games.add(((Game) g).getTitle());
        // compose() builds a fresh menu bar without opening a window. Each menu title and each
        // plain item must appear in the manual, while submenus and items named after a game title
        // are left out.
        JMenuBar bar = new ManagerMenu().compose();
        for (int m = 0; m < bar.getMenuCount(); m++) {
            assertTrue(manual.contains(bar.getMenu(m).getText()), bar.getMenu(m).getText());
            for (java.awt.Component c : bar.getMenu(m).getMenuComponents())
                if (c instanceof JMenuItem && !(c instanceof JMenu) && !games.contains(((JMenuItem) c).getText()))
                    assertTrue(manual.contains(((JMenuItem) c).getText()), ((JMenuItem) c).getText());
        }
    }

    @Test
    void aReportThatTheServerDoesNotTakeFailsWithAnError() throws Exception {
        // The report is built before the address is changed; the finally block puts the address
        // back even if the assertion fails, so later submits still reach the receiver.
        ErrorReport r = CMApplication.makeErrorReport(new RuntimeException("x"));
        System.setProperty("clientmanager.errorReportURL", receiver.getURL().replace("submit", "nowhere"));
        try {
            assertThrows(IOException.class, r::submit);
        } finally {
            System.setProperty("clientmanager.errorReportURL", receiver.getURL());
        }
        int before = receiver.getReports().size();
        // The same report that failed is sent again and must add exactly one report to the
        // receiver.
        r.setNotes("second try");
        r.submit();
        assertEquals(before + 1, receiver.getReports().size());
    }
}
