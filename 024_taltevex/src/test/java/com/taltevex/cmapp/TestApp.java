package com.taltevex.cmapp;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.Preferences;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.cmapp.ui.LoginScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPasswordField;
import javax.tools.ToolProvider;

/**
 * Test support: starts the program once per test run the way a user does (CMApplication.main,
 * then the login screen) in the surefire working directory target/test-run, which it empties
 * first, and builds the stand-in game plug-in jar from stubs/taltevex-game.
 */
final class TestApp {
    static final String PASSWORD = "open sesame";
    private static boolean started;
    private static File pluginJar;

    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        for (String d : new String[] { "Data", "Plugins" }) delete(new File(d).toPath());
        new File("Data").mkdirs();
        // A practice that has been set up before: a password, and no logout when a game starts
        Preferences p = new Preferences(new File("Data", "prefs.dat"));
        p.setPassword(PASSWORD);
        p.setLogOutOnLaunch(false);
        p.setName("Dr. Pat Test");
        p.save();
        CMApplication.main(new String[0]);
        if (Ui.display()) login(PASSWORD);
    }

    /** Types pw into the showing login screen and presses OK; returns that screen. */
    static LoginScreen login(String pw) throws Exception {
        LoginScreen ls = Ui.waitFor(() -> Ui.find(LoginScreen.class, null));
        JPasswordField f = Ui.find(ls, JPasswordField.class, null);
        Ui.edt(() -> { f.setText(pw); ls.checkPassword(); });
        return ls;
    }

    static Client client(String first, String last) throws Exception {
        Client c = ClientManager.getDatabase().addClient(first, last, new SimpleDate(5, 4, 2015), "Mon 3pm");
        c.setNotes("Notes for " + first);
        c.save();
        return c;
    }

    /** Selects c in the main window's client list, as a click on it does. */
    static void select(Client c) throws Exception {
        javax.swing.JList<?> list = Ui.field(CMApplication.getMainWindow(), "_clientList");
        Ui.edt(() -> list.setSelectedIndex(ClientManager.getDatabase().getIndexOf(c)));
    }

    static final String GAME_ID = "com.callazo.stubs.game.SumDrillGame";

    /** The stand-in game as the plug-in manager holds it now, installing it first if need be. */
    static synchronized Game game() throws Exception {
        start();
        if (ClientManager.getGamePlugins().getGameWithID(GAME_ID) == null)
            ClientManager.getGamePlugins().addPlugin(pluginJar());
        return ClientManager.getGamePlugins().getGameWithID(GAME_ID);
    }

    /** Compiles stubs/taltevex-game against the program's classes and packs it as its pom does. */
    static synchronized File pluginJar() throws Exception {
        if (pluginJar != null) return pluginJar;
        Path src = Path.of(System.getProperty("taltevex.game.dir", "../../../stubs/taltevex-game"), "src", "main");
        Path out = Files.createTempDirectory("sumdrill");
        List<String> sources;
        try (Stream<Path> s = Files.walk(src.resolve("java"))) {
            sources = s.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        String cp = new File(Game.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        sources.addAll(0, List.of("-nowarn", "-cp", cp, "-d", out.toString()));
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(new String[0])) != 0)
            throw new IOException("game plug-in did not compile");
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("X-TalteVex-Game-Class", GAME_ID);
        a.putValue("X-TalteVex-Version-Major", "2");
        a.putValue("X-TalteVex-Version-Minor", "1");
        a.putValue("X-Plugin-Version", "1");
        File jar = new File(out.toFile(), "SumDrill.jar");
        try (JarOutputStream j = new JarOutputStream(new FileOutputStream(jar), mf)) {
            for (Path root : new Path[] { out, src.resolve("resources") }) {
                try (Stream<Path> s = Files.walk(root)) {
                    for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)
                            .filter(f -> !f.toString().endsWith(".jar"))::iterator) {
                        j.putNextEntry(new JarEntry(root.relativize(f).toString().replace('\\', '/')));
                        j.write(Files.readAllBytes(f));
                        j.closeEntry();
                    }
                }
            }
        }
        return pluginJar = jar;
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
