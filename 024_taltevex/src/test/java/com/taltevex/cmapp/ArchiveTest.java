/*
 * Archives a client to a zip file and restores it, both through the running application's menus
 * and by calling Archiver directly. TestApp.start() runs once before all tests. Menu tests skip
 * when Ui.display() is false, and tidy() closes what a test left open. Dialog answers and file
 * choices are queued before the menu action that needs them, and Ui.waitFor polls until its
 * supplier returns non-null. The direct tests build zip files by hand, checking that an archive
 * must hold profile.dat, that no entry may land outside the data dir, and that folder entries are
 * accepted.
 */
package com.taltevex.cmapp;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.ClientDB;
import com.taltevex.clientmanager.model.SimpleDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveTest {
    /**
     * JUnit gives each test a fresh temporary folder, so archives from one test never meet
     * another.
     */
    @TempDir File tmp;

    @BeforeAll
    static void start() throws Exception { TestApp.start(); }

    @org.junit.jupiter.api.AfterEach
    void tidy() throws Exception { if (Ui.display()) Ui.tidy(); }

    @Test
    void archiveThenRestoreAClientFromTheMenus() throws Exception {
        // assumeTrue skips the test rather than failing it when there is no display to show the
        // menus.
        assumeTrue(Ui.display());
        ClientDB db = ClientManager.getDatabase();
        Client c = TestApp.client("Cara", "Diaz");
        c.addSession(new SimpleDate(3, 2, 2024, 10, 0, 0)).setNotes("first visit");
        c.save();

        TestApp.select(c);
        File arc = new File(tmp, "Cara Diaz.cmclient");
        // The file is queued before the menu is used so that the archive dialog receives it when
        // it opens.
        Ui.choose(arc);
        Ui.menu("Client", "Archive Client...");
        // The supplier returns null to keep polling, so the test goes on only once the archive
        // file has content.
        Ui.waitFor(() -> arc.length() > 0 ? true : null);

        // Removing the client deletes its folder, so the restore below must rebuild everything
        // from the archive alone.
        CMApplication.getMainWindow().removeClient(c);
        assertFalse(new File(db.getDataDir(), "Cara Diaz").exists());

        Ui.choose(arc);
        // The answer is queued first because the restore shows a message asking the user to log
        // out and back in.
        CompletableFuture<String> note = Ui.answer("OK");
        Ui.menu("Client", "Restore Client...");
        assertTrue(Ui.shown(note).contains("log out and back in"));
        // getClient throws until the restored client exists; catching that and returning null
        // keeps the poll going.
        Client back = Ui.waitFor(() -> { try { return db.getClient("Cara Diaz"); } catch (Exception e) { return null; } });
        // Waits until getMainWindow() returns non-null again before checking the restored data.
        Ui.waitFor(CMApplication::getMainWindow);
        // Both the profile notes set when the client was created and the session notes must come
        // back from the archive.
        assertEquals("Notes for Cara", back.getNotes());
        assertEquals("first visit", back.getSession(new SimpleDate(3, 2, 2024, 10, 0, 0)).getNotes());
    }

    @Test
    void archivesWithoutAProfileOrWithEntriesOutsideTheClientAreRefused() throws Exception {
        File plain = zip("notes.txt");
        // A zip with no profile.dat is refused with a message naming the missing file.
        IOException e = assertThrows(IOException.class, () -> Archiver.restoreClient(plain, true));
        assertEquals("Client archive has no profile.dat", e.getMessage());

        Client c = TestApp.client("Eve", "Escape");
        File arc = new File(tmp, "eve.cmclient");
        Archiver.archiveClient(c, arc);
        // The client is taken out of the database so the restore below starts without it.
        ClientManager.getDatabase().removeClient(c);
        File evil = new File(tmp, "evil.cmclient");
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(arc);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            out.putNextEntry(new ZipEntry("profile.dat"));
            z.getInputStream(z.getEntry("profile.dat")).transferTo(out);
            // This entry name climbs out of the client folder with "..", so the restore must throw
            // and must not create that folder under the data dir.
            out.putNextEntry(new ZipEntry("../Mallory Evil/profile.dat"));
            out.write("x".getBytes());
        }
        e = assertThrows(IOException.class, () -> Archiver.restoreClient(evil, true));
        assertTrue(e.getMessage().startsWith("Archive entry outside of data dir"));
        assertFalse(new File(ClientManager.getDatabase().getDataDir(), "Mallory Evil").exists());
    }

    @Test
    void archivesWithDirectoryEntriesAreRestored() throws Exception {
        Client c = TestApp.client("Dora", "Dirs");
        File arc = new File(tmp, "dora.cmclient"), dirs = new File(tmp, "dirs.cmclient");
        Archiver.archiveClient(c, arc);
        ClientManager.getDatabase().removeClient(c);
        // As many zip tools write it: the folder gets its own entry before the files in it
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(arc);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dirs))) {
            out.putNextEntry(new ZipEntry("profile.dat"));
            z.getInputStream(z.getEntry("profile.dat")).transferTo(out);
            // A folder entry with no data comes before the file inside it; restore must create the
            // folder and still write the file.
            out.putNextEntry(new ZipEntry("Extra/"));
            out.putNextEntry(new ZipEntry("Extra/note.txt"));
            out.write("x".getBytes());
        }
        Archiver.restoreClient(dirs, true);
        assertTrue(new File(ClientManager.getDatabase().getDataDir(), "Dora Dirs/Extra/note.txt").isFile());
    }

    /**
     * Each name becomes an entry holding the single byte "x"; every call writes to the same
     * plain.zip, so a second call would replace the first file.
     */
    private File zip(String... names) throws IOException {
        File f = new File(tmp, "plain.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String n : names) { out.putNextEntry(new ZipEntry(n)); out.write("x".getBytes()); }
        }
        return f;
    }
}
