/*
 * Tests the game-plugin feature from the menu, the command line and the plugin loader. The menu
 * test adds the test plugin, plays the addition drill for a selected client and then for a guest,
 * and checks the saved report. The command-line tests start a separate headless JVM in a temporary
 * folder, so its files stay apart from the running application's data. The loader test feeds in
 * manifest-only jars whose version or game class is wrong. play supplies answers to the drill's
 * questions, waitForReport waits for the report the game records, and jar builds the test plugins.
 */
package com.taltevex.cmapp;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Report;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.reports.TabularReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameTest {
    /**
     * JUnit gives each test a fresh folder here; it is the working directory of the child JVMs and
     * the place where jar writes its plugin files.
     */
    @TempDir File tmp;

    @BeforeAll
    static void start() throws Exception { TestApp.start(); }

    /** Plays the next n rounds of the drill, answering the second one wrongly. */
    private static void play(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // The loop index is copied to a final local because the lambda cannot capture a
            // variable that changes.
            final int round = i;
            Ui.shown(Ui.answer("OK", q -> {
                // The answer is worked out from the question text. For "7 + 5" the groups give 7
                // and 5, so rounds 0 and 2 answer 12 and round 1 answers 13, which is why a
                // three-round drill ends as "2 of 3 correct".
                Matcher m = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(q);
                // The question is the failure message, so a question that does not match shows its
                // own text.
                assertTrue(m.find(), q);
                return "" + (Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)) + (round == 1 ? 1 : 0));
            }));
        }
    }

    /**
     * The lambda yields null while the client has no last session or that session has no report.
     * It also yields null when reading the session throws. Otherwise it yields the first report in
     * the session.
     */
    private static Report waitForReport(Client c) throws Exception {
        Report r = Ui.waitFor(() -> {
            try {
                Session s = c.getLastSession();
                return s == null || s.getReports().isEmpty() ? null : (Report) s.getReports().iterator().next();
            } catch (Exception e) { return null; }
        });
        // Waiting again for a non-null summary means the report is returned only once the game has
        // set the summary that callers compare.
        Ui.waitFor(() -> r.getSummary());
        return r;
    }

    @org.junit.jupiter.api.AfterEach
    void tidy() throws Exception { if (Ui.display()) Ui.tidy(); }

    @Test
    void addTheGameFromTheMenuAndPlayItForAClientAndForAGuest() throws Exception {
        assumeTrue(Ui.display());
        // The current main window is kept so the window built after re-login can be told apart
        // from it.
        Object before = CMApplication.getMainWindow();
        Ui.choose(TestApp.pluginJar());
        Ui.menu("Game", "Add Game...");
        // Adding a game logs out and back in, which gives a new main window with the game in its menu
        Ui.waitFor(() -> CMApplication.getMainWindow() != before ? CMApplication.getMainWindow() : null);
        // After the add, three things hold: the plugin is registered by its ID, Data/games.dat
        // starts with that ID followed by a space, and a copy of the jar sits in Plugins under the
        // ID's name.
        assertNotNull(ClientManager.getGamePlugins().getGameWithID(TestApp.GAME_ID));
        assertTrue(Files.readString(new File("Data", "games.dat").toPath()).startsWith(TestApp.GAME_ID + " "));
        assertTrue(new File("Plugins", TestApp.GAME_ID + ".jar").isFile());
        // Three rounds match play(3) and the "of 3" in the expected summary.
        ClientManager.getPrefs().getPluginPrefs(TestApp.game()).put("rounds", 3);

        Client c = TestApp.client("Kim", "Lowe");
        // The new client is waited for in the database before it is selected.
        Ui.waitFor(() -> ClientManager.getDatabase().getIndexOf(c) >= 0 ? true : null);
        TestApp.select(c);
        Ui.menu("Game", "Sum Drill");
        play(3);
        TabularReport r = (TabularReport) waitForReport(c);
        assertEquals("2 of 3 correct", r.getSummary());
        assertEquals(3, r.getTrials().size());
        // Trial 1 is the round that play answers one too high, so its score is 0.
        assertEquals(0, ((TabularReport.Trial) r.getTrials().get(1)).get("score"));
        // The game thread saves the session once the drill is over
        File saved = new File(new File(c.getDataDir(), "Sessions"), r.getSession().getDate().toFilename());
        // An IOException, such as the file not being there yet, counts as not ready.
        Ui.waitFor(() -> { try { return Files.readString(saved.toPath()).contains("2 of 3 correct") ? true : null; }
                           catch (IOException e) { return null; } });

        // No client selected: the program offers to play as a guest
        JList<?> list = Ui.field(CMApplication.getMainWindow(), "_clientList");
        Ui.edt(list::clearSelection);
        CompletableFuture<String> guest = Ui.answer("Play as Guest");
        Ui.menu("Game", "Sum Drill");
        assertTrue(Ui.shown(guest).startsWith("You didn't select a client"));
        play(3);
        // A guest's report is stored under the database client named "Guest Client".
        assertEquals("2 of 3 correct", waitForReport(ClientManager.getDatabase().getClient("Guest Client")).getSummary());
    }

    /**
     * Starts the same Java runtime with the test classpath and CMApplication as the main class,
     * adding args and running in dir. The child runs headless, with stderr merged into the output
     * and DISPLAY removed from its environment. All output is read before waiting, so the
     * 60-second limit only counts after the output closes. The exit code is returned.
     */
    private int run(File dir, StringBuilder out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), CMApplication.class.getName()));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        pb.environment().remove("DISPLAY");
        Process p = pb.start();
        out.append(new String(p.getInputStream().readAllBytes()));
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    void commandLineAddGameSaveConfigAndHelp() throws Exception {
        StringBuilder out = new StringBuilder();
        // The output so far is the failure message, so a failed command shows what the child
        // printed.
        assertEquals(0, run(tmp, out, "addGame", TestApp.pluginJar().getPath()), out.toString());
        assertTrue(new File(tmp, "Plugins/" + TestApp.GAME_ID + ".jar").isFile());

        File conf = new File(tmp, "sums.xml");
        // saveConfig writes the game's configuration as XML. The checks look for the report-type
        // class, the "Addition" report name and the "seconds" column.
        assertEquals(0, run(tmp, out, "-verbose", "saveConfig", TestApp.GAME_ID, conf.getPath()), out.toString());
        String xml = Files.readString(conf.toPath());
        assertTrue(xml.contains("TabularSchema$ReportType") && xml.contains("<string>Addition</string>")
                && xml.contains("<string>seconds</string>"), xml);

        out.setLength(0);
        // An unknown game ID makes the child exit with 1 and print the error.
        assertEquals(1, run(tmp, out, "saveConfig", "no.such.Game", conf.getPath()));
        assertTrue(out.toString().contains("The specified game does not exist"), out.toString());

        out.setLength(0);
        // help also exits with 1; the check looks for the usage line of addGame.
        assertEquals(1, run(tmp, out, "help"));
        assertTrue(out.toString().contains("addGame jarfile -- Adds the /jarfile/ game plugin"), out.toString());
    }

    @Test
    void aBlankLineInTheGameListDoesNotStopTheProgram() throws Exception {
        new File(tmp, "Data").mkdirs();
        // The game list holds only a newline, and addGame must still succeed and install the jar.
        Files.writeString(new File(tmp, "Data/games.dat").toPath(), "\n");
        StringBuilder out = new StringBuilder();
        assertEquals(0, run(tmp, out, "addGame", TestApp.pluginJar().getPath()), out.toString());
        assertTrue(new File(tmp, "Plugins/" + TestApp.GAME_ID + ".jar").isFile());
    }

    @Test
    void pluginsOfAnotherVersionOrWithoutAGameClassAreRefused() throws Exception {
        TestApp.start();
        // The manifest says 3.0, and the message names both that version and the supported 2.1.
        IOException e = assertThrows(IOException.class,
                () -> ClientManager.getGamePlugins().addPlugin(jar("3", "0", "com.example.NewerGame")));
        assertEquals("Plugin is version 3.0, but Client Manager only supports version 2.1", e.getMessage());
        // With the right version but no game-class attribute, the jar is refused as not being a
        // plugin.
        e = assertThrows(IOException.class, () -> ClientManager.getGamePlugins().addPlugin(jar("2", "1", null)));
        assertEquals("Jar file is not a Client Manager plugin", e.getMessage());
    }

    @Test
    void aSearchThatEndsBeforeItsDialogShowsStillClosesIt() throws Exception {
        assumeTrue(Ui.display());
        javax.swing.JDialog d = new javax.swing.JDialog((javax.swing.JFrame) null, "Please wait...", true);
        javax.swing.JButton stop = new javax.swing.JButton("Stop");
        CompletableFuture<Void> done = new CompletableFuture<>();
        javax.swing.SwingUtilities.invokeLater(() -> {
            // Stop pressed at once: the search ends at its first folder, before the dialog shows
            new GameSearcher(d, stop) {
                public synchronized void start() {
                    stop.doClick();
                    super.start();
                    try { join(); } catch (InterruptedException e) { }
                }
            };
            done.complete(null);
        });
        // The wait is capped at 20 seconds. The dialog is disposed on the event thread whether or
        // not the wait succeeds.
        try { done.get(20, TimeUnit.SECONDS); }
        finally { javax.swing.SwingUtilities.invokeLater(d::dispose); }
        assertFalse(d.isVisible());
    }

    /**
     * Writes an empty jar whose manifest holds the version attributes, plus the game-class
     * attribute when cls is not null. The file name joins the three values, so each variant gets
     * its own file: "v30com.example.NewerGame.jar", and "v21null.jar" when cls is null.
     */
    private File jar(String major, String minor, String cls) throws IOException {
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        mf.getMainAttributes().putValue("X-TalteVex-Version-Major", major);
        mf.getMainAttributes().putValue("X-TalteVex-Version-Minor", minor);
        if (cls != null) mf.getMainAttributes().putValue("X-TalteVex-Game-Class", cls);
        File f = new File(tmp, "v" + major + minor + cls + ".jar");
        new JarOutputStream(new FileOutputStream(f), mf).close();
        return f;
    }
}
