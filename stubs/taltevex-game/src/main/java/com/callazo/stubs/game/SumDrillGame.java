/*
 * Stand-in for an outside game program with its client-manager plug-in (024_taltevex loads such
 * plug-in jars through GamePluginManager). Instead of starting a separate game program it plays
 * a short addition drill itself: it asks the player a few sums (a dialog on a display, the
 * console when headless), times each answer and records them in the session as a TabularReport,
 * which the host then saves, graphs and exports. Settings (rounds, largest addend) are read from
 * the plug-in's preferences; defaults.xml beside this class gives the report's column layout.
 */
package com.callazo.stubs.game;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.PluginInfo;
import com.taltevex.clientmanager.model.PropertyMap;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.clientmanager.reports.TabularReport;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Random;

import javax.swing.JOptionPane;

public class SumDrillGame extends Game {
    public static final String SUBGAME = "Addition";
    private static final String[] COLUMNS = { "problem", "answer", "score", "seconds" };

    private static BufferedReader _console;
    private final Random _random = new Random();

    public SumDrillGame(PluginInfo pi) {
        super("Sum Drill", "Sums", pi);
    }

    public boolean canLaunch() {
        return true;
    }

    public void launch(Session session) throws IOException {
        PropertyMap prefs = ClientManager.getPrefs().getPluginPrefs(this);
        int rounds = ((Number) prefs.safeGet("rounds", Number.class, Integer.valueOf(5))).intValue();
        int max = ((Number) prefs.safeGet("maxAddend", Number.class, Integer.valueOf(10))).intValue();

        TabularReport report = new TabularReport(session, new SimpleDate(), this, SUBGAME);
        report.addColumn("problem", "Problem", String.class);
        report.addColumn("answer", "Answer", Integer.class);
        report.addColumn("score", "Correct", Integer.class);
        report.addColumn("seconds", "Seconds", Double.class);

        int right = 0, played = 0;
        for (int i = 0; i < rounds; i++) {
            int a = 1 + _random.nextInt(max), b = 1 + _random.nextInt(max);
            String problem = a + " + " + b;
            long start = System.nanoTime();
            String reply = ask("Round " + (i + 1) + " of " + rounds + ": what is " + problem + "?");
            double seconds = Math.round((System.nanoTime() - start) / 1e7) / 100.0;
            if (reply == null) break; // the player stopped the game
            Integer answer;
            try { answer = Integer.valueOf(reply.trim()); }
            catch (NumberFormatException e) { answer = null; }
            int score = (answer != null && answer.intValue() == a + b) ? 1 : 0;
            right += score;
            played++;
            report.addTrial(COLUMNS, new Object[] { problem, answer, Integer.valueOf(score), Double.valueOf(seconds) });
        }
        report.setSummary(right + " of " + played + " correct");
    }

    /** Asks the player one question; null means the player quit. */
    private String ask(final String question) throws IOException {
        if (GraphicsEnvironment.isHeadless()) {
            synchronized (SumDrillGame.class) {
                if (_console == null) _console = new BufferedReader(new InputStreamReader(System.in));
                System.out.println(getTitle() + ": " + question);
                return _console.readLine();
            }
        }
        final String[] reply = new String[1];
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    reply[0] = JOptionPane.showInputDialog(null, question, getTitle(), JOptionPane.QUESTION_MESSAGE);
                }
            });
        } catch (InterruptedException e) {
            return null;
        } catch (InvocationTargetException e) {
            throw new IOException(e.getCause());
        }
        return reply[0];
    }
}
