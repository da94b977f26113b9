/*
 * Tests sessions. A GUI run creates a session with SOAP notes, then views, merges and removes
 * sessions through the Session menu. Other tests check that a checkbox list lays out a row added
 * while it is shown, and that Tab and Shift-Tab select the blanks in the notes. The model tests
 * cover merging across clients, moving onto a taken or unreadable time, and ordering sessions by
 * date.
 */
package com.taltevex.cmapp;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.CheckboxListWidget;
import com.taltevex.cmapp.ui.SOAPNoteEditor;
import com.taltevex.cmapp.ui.SessionView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SessionsTest {
    @BeforeAll
    static void start() throws Exception { TestApp.start(); }

    @org.junit.jupiter.api.AfterEach
    void tidy() throws Exception { if (Ui.display()) Ui.tidy(); }

    @Test
    void newSoapNotesViewMergeAndRemoveFromTheMenus() throws Exception {
        assumeTrue(Ui.display());
        Client c = TestApp.client("Dana", "Fox");
        Session older = c.addSession(new SimpleDate(1, 10, 2024, 9, 30, 0));
        older.setNotes("January visit");
        // The older session is saved so there are two sessions for the view and merge steps.
        older.save();
        TestApp.select(c);

        Ui.menu("Session", "New...");
        SessionView sv = Ui.waitFor(() -> Ui.find(SessionView.class, null));
        SOAPNoteEditor s = Ui.field(sv, "_wSNotes"), p = Ui.field(sv, "_wPNotes");
        CheckboxListWidget boxes = Ui.field(s, "_wCheckboxes");
        ListModel<?> items = boxes.getModel();
        Object phrase = null;
        // The loop takes the first element that is not a Header, as the phrase to tick.
        for (int i = 0; phrase == null; i++)
            if (!(items.getElementAt(i) instanceof CheckboxListWidget.Header)) phrase = items.getElementAt(i);
        // The phrase is copied to a final local so the lambdas below can use it.
        Object checked = phrase;

        // A ticked phrase that was not added to the notes stops the save with its message
        CompletableFuture<String> warn = Ui.answer("OK");
        Exception[] err = new Exception[1];
        Ui.edt(() -> {
            boxes.setCheckedItems(Set.of(checked));
            // The refused save throws, and the exception is kept to be checked after the event
            // thread returns.
            try { sv.save(); } catch (Exception e) { err[0] = e; }
        });
        assertEquals("Please add the Subjective notes you have checked before saving.", Ui.shown(warn));
        assertNotNull(err[0]);

        Ui.edt(() -> {
            // The phrase is unticked and written into the Subjective notes instead, so this save
            // can go through.
            boxes.setCheckedItems(Set.of());
            s.setText("Said it was " + checked);
            p.setText("Practise at home");
            try { sv.save(); CMWindow.close(sv, false); } catch (Exception e) { err[0] = e; }
        });
        Session today = c.getLastSession();
        assertEquals("Said it was " + checked, today.getSubjectiveNotes());
        // A new session gets the default CPT code.
        assertEquals(Session.DEFAULT_CPT, today.getCPTCode());

        // Session > View... opens the selected sessions
        JList<?> list = Ui.field(CMApplication.getMainWindow(), "_sessionList");
        // Rows 0 and 1 are the two sessions of this client.
        Ui.edt(() -> list.setSelectedIndices(new int[] { 0, 1 }));
        Ui.menu("Session", "View...");
        // A new SessionView, different from the one just closed, shows that View opened the
        // selection.
        Ui.waitFor(() -> Ui.find(SessionView.class, v -> v != sv) );

        // Session > Merge Sessions folds both into the first (opening a session selects it alone)
        Ui.edt(() -> list.setSelectedIndices(new int[] { 0, 1 }));
        CompletableFuture<String> merge = Ui.answer("Merge");
        Ui.menu("Session", "Merge Sessions");
        assertTrue(Ui.shown(merge).startsWith("This will merge all the selected sessions"));
        Ui.waitFor(() -> c.getSize() == 1 ? true : null);
        Session kept = c.getFirstSession();
        // The merged session keeps the older date, takes today's plan notes, and ends with 2.0
        // units.
        assertEquals(older.getDate(), kept.getDate());
        assertEquals("Practise at home", kept.getPlanNotes());
        assertEquals(2.0, kept.getNumUnits());

        // Session > Remove deletes it
        Ui.edt(() -> list.setSelectedIndex(0));
        CompletableFuture<String> remove = Ui.answer("Remove");
        Ui.menu("Session", "Remove");
        assertTrue(Ui.shown(remove).startsWith("Are you sure you want to remove this session?"));
        // Removing the only session leaves the client with none.
        Ui.waitFor(() -> c.getSize() == 0 ? true : null);
    }

    @Test
    void rowsAddedToAShownListAreLaidOut() throws Exception {
        assumeTrue(Ui.display());
        javax.swing.DefaultListModel<Object> m = new javax.swing.DefaultListModel<>();
        m.addElement("Attended");
        CheckboxListWidget boxes = new CheckboxListWidget(m);
        javax.swing.JFrame f = new javax.swing.JFrame();
        Ui.edt(() -> { f.add(boxes); f.setSize(300, 200); f.setVisible(true); });
        // The second row is added while the frame is already showing.
        Ui.edt(() -> m.addElement("Was late"));
        Ui.edt(() -> { });
        // Component 1 is the added row, and a height above zero shows that it was laid out.
        assertTrue(boxes.getComponent(1).getHeight() > 0, "the new row has its place");
        Ui.edt(f::dispose);
    }

    @Test
    void tabAndShiftTabSelectTheBlanksInTheNotes() throws Exception {
        SOAPNoteEditor ed = new SOAPNoteEditor();
        javax.swing.JTextArea notes = Ui.field(ed, "_wNotes");
        javax.swing.Action next = notes.getActionMap().get("nextPlaceholder"), prev = notes.getActionMap().get("prevPlaceholder");
        // In "Said <__> or <<word>", next selects "__" and then "<word>", and prev goes back to
        // "__".
        ed.setText("Said <__> or <<word>");
        next.actionPerformed(null);
        assertEquals("__", notes.getSelectedText());
        next.actionPerformed(null);
        assertEquals("<word>", notes.getSelectedText());
        prev.actionPerformed(null);
        assertEquals("__", notes.getSelectedText());

        ed.setText("Said __ so a>b");
        // The text is 14 characters long, so the caret is at its end. prev then finds the bare
        // "__", passing over the ">" in "a>b".
        notes.setCaretPosition(14);
        prev.actionPerformed(null);
        assertEquals("__", notes.getSelectedText());
    }

    @Test
    void sessionsMergeOnlyWithinAClientAndMoveOnlyToAFreeTime() throws Exception {
        Client a = TestApp.client("Gus", "Hale"), b = TestApp.client("Ida", "Jones");
        SimpleDate d1 = new SimpleDate(2, 1, 2024, 8, 0, 0), d2 = new SimpleDate(2, 2, 2024, 8, 0, 0);
        Session s1 = a.addSession(d1), s2 = a.addSession(d2), other = b.addSession(d1);
        s1.setNotes("one");
        s2.setNotes("two\n");

        // A session from another client cannot be merged in.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> s1.merge(other));
        assertEquals("Sessions don't belong to same client", e.getMessage());

        // The time d1 is taken by the first session, so the move fails and s2 keeps d2.
        IOException taken = assertThrows(IOException.class, () -> s2.moveTo(null, d1));
        assertEquals("There is already a session with that date/time", taken.getMessage());
        assertEquals(d2, s2.getDate());

        s1.merge(s2);
        // "one" and "two\n" are joined by a blank line, and the trailing newline is dropped.
        assertEquals("one\n\ntwo", s1.getNotes());
        assertEquals(1, a.getSize());
    }

    @Test
    void aSessionFileThatCannotBeReadIsNeitherReplacedNorMovedOnto() throws Exception {
        Client c = TestApp.client("Kay", "Moss");
        SimpleDate d = new SimpleDate(3, 1, 2024, 9, 0, 0);
        c.addSession(d);
        File f = new File(new File(c.getDataDir(), "Sessions"), d.toFilename());
        // The session file is overwritten with text that cannot be read as a session.
        Files.writeString(f.toPath(), "damaged");
        // The client is loaded again from its folder, so it reads the damaged file.
        Client fresh = Client.load(c.getDataDir());
        Session other = fresh.addSession(new SimpleDate(3, 2, 2024, 9, 0, 0));
        assertThrows(IOException.class, () -> other.moveTo(null, d));
        assertThrows(IOException.class, () -> fresh.addSession(d));
        // Neither the move nor the add replaced the damaged file.
        assertEquals("damaged", Files.readString(f.toPath()));
    }

    @Test
    void sessionsDecadesApartSortByDate() throws Exception {
        Client c = TestApp.client("Lou", "Nash");
        SimpleDate old = new SimpleDate(6, 1, 1950, 10, 0, 0);
        // The 2024 session is added before the 1950 one, so the result cannot come from the order
        // of adding.
        c.addSession(new SimpleDate(6, 1, 2024, 10, 0, 0));
        c.addSession(old);
        assertEquals(old, c.getFirstSessionDate());
    }
}
