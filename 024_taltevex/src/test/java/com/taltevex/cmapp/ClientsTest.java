/*
 * Drives creating, editing, renaming and removing a client through the main window's menus and the
 * profile window. It then checks the per-game storage folders and the refusal of duplicate names
 * directly against the database. Each dialog answer is queued with Ui.answer before the action
 * that shows the dialog, and Ui.shown gives back that dialog's message. Profile edits run on the
 * event thread through Ui.edt, and fields are reached by their private names through Ui.field. The
 * first test skips without a display, and tidy() closes open windows after each test.
 */
package com.taltevex.cmapp;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.ClientDB;
import com.taltevex.clientmanager.model.ClientLoadException;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.cmapp.ui.ClientProfile;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientsTest {
    @BeforeAll
    static void start() throws Exception { TestApp.start(); }

    @org.junit.jupiter.api.AfterEach
    void tidy() throws Exception { if (Ui.display()) Ui.tidy(); }

    @Test
    void newEditAndRemoveAClientFromTheMenus() throws Exception {
        assumeTrue(Ui.display());
        ClientDB db = ClientManager.getDatabase();

        // Client > New... makes "New N Client" and opens its profile with the privacy notice
        CompletableFuture<String> notice = Ui.answer("OK");
        // The new client gets a generated "New N Client" name, checked by the pattern below, and
        // its profile opens after the privacy notice is answered.
        Ui.menu("Client", "New...");
        assertTrue(Ui.shown(notice).contains("password protected"));
        ClientProfile prof = Ui.waitFor(() -> Ui.find(ClientProfile.class, null));
        String made = prof.getClient().getName();
        assertTrue(made.matches("New \\d+ Client"), made);

        // Edit the profile: rename and write notes, then save
        Ui.edt(() -> {
            try {
                ((JTextField) Ui.field(prof, "_wFirstName")).setText("Robin");
                ((JTextField) Ui.field(prof, "_wLastName")).setText("Hood");
                ((JTextArea) Ui.field(prof, "_wNotes")).setText("Likes archery");
                // Saving a changed name renames the client's folder, so the new folder has
                // profile.dat and the generated one is gone.
                prof.save();
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        File dir = new File(db.getDataDir(), "Robin Hood");
        assertTrue(new File(dir, "profile.dat").isFile());
        assertFalse(new File(db.getDataDir(), made).exists());
        // Client.load reads the folder from disk, which shows that the notes were written out and
        // not only kept in memory.
        assertEquals("Likes archery", Client.load(dir).getNotes());

        // An empty name is refused with a message; the client keeps its name
        CompletableFuture<String> refusal = Ui.answer("OK");
        Ui.edt(() -> {
            try {
                ((JTextField) Ui.field(prof, "_wFirstName")).setText("");
                ((JTextField) Ui.field(prof, "_wLastName")).setText("");
                // Both names are blank here, so save() shows a refusal and the client keeps its
                // earlier name.
                prof.save();
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        assertTrue(Ui.shown(refusal).startsWith("Client Manager couldn't rename your client 'Robin Hood'"));
        assertEquals("Robin Hood", prof.getClient().getName());
        // reloadData() puts the client's stored values back into the fields before the window is
        // closed, so the blank names typed above are dropped.
        Ui.edt(() -> { prof.reloadData(); CMWindow.close(prof, false); });

        // Select the client in the main list and use Client > Remove
        JList<?> list = Ui.field(CMApplication.getMainWindow(), "_clientList");
        // Remove acts on the list's selection, so the index is looked up in the database first.
        Ui.edt(() -> list.setSelectedIndex(db.getIndexOf(prof.getClient())));
        CompletableFuture<String> confirm = Ui.answer("Remove");
        Ui.menu("Client", "Remove");
        assertTrue(Ui.shown(confirm).startsWith("Are you sure you want to remove this client?"));
        // The supplier returns null while the folder still exists, so the poll ends only once
        // removal has deleted it.
        Ui.waitFor(() -> dir.exists() ? null : true);
        assertFalse(Arrays.asList(db.getNames()).contains("Robin Hood"));
        // After removal the name is gone from getNames() and loading it throws
        // ClientLoadException.
        assertThrows(ClientLoadException.class, () -> db.getClient("Robin Hood"));
    }

    @Test
    void savedFilesGoToAPerGameFolderAndDuplicateNamesAreRefused() throws Exception {
        Client a = TestApp.client("Ann", "Lee");
        Client b = TestApp.client("Bob", "Lee");
        // A game's storage folder is "Saved Data" inside the client's data dir, then a folder
        // named for the test game, "Sum Drill"; it is created when asked for.
        File saved = a.getStorageDir(TestApp.game());
        assertEquals(new File(new File(a.getDataDir(), "Saved Data"), "Sum Drill"), saved);
        assertTrue(saved.isDirectory());

        // "ann LEE" differs from the first client's name only in letter case, yet it is refused,
        // so name clashes ignore case and the second client keeps its name.
        Exception e = assertThrows(Exception.class, () -> ClientManager.getDatabase().renameClient(b, "ann", "LEE"));
        assertEquals("A client with the new name already exists", e.getMessage());
        assertEquals("Bob Lee", b.getName());
    }
}
