/*
 * Drives the services summary of a client with two sessions. It sets a code and a charge per row
 * through the table model, checks that a charge entered for a code fills later rows given that
 * code, and checks that save writes both the sessions and that code's default charge to disk. The
 * second test takes a code out of the shared quick-fill list and puts it back in finally, since
 * the preferences outlive each test.
 */
package com.taltevex.cmapp;

import static org.junit.jupiter.api.Assertions.*;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Preferences;
import com.taltevex.clientmanager.model.QuickFillList;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.cmapp.ui.ServicesSummary;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SummaryTest {
    @BeforeAll
    static void start() throws Exception { TestApp.start(); }

    @Test
    void cptCodesAndChargesSetInTheSummaryAreKeptForSessionsAndAsDefaults() throws Exception {
        Client c = TestApp.client("Ola", "Park");
        Session first = c.addSession(new SimpleDate(4, 1, 2024, 9, 0, 0));
        Session second = c.addSession(new SimpleDate(4, 8, 2024, 9, 0, 0));
        ServicesSummary ss = new ServicesSummary(c);
        ServicesSummary.SessionModel m = ss.getModel();
        assertEquals(2, m.getRowCount());
        // The summary's range runs from the first session's date to the second's.
        assertEquals(first.getDate().toDateString(), ss.getStartDate().toDateString());
        assertEquals(second.getDate().toDateString(), ss.getEndDate().toDateString());

        QuickFillList.Item eval = ClientManager.getPrefs().getQuickFillCPT().findItemWithValue("92506");
        // Columns 2 and 4 hold the code and the charge, as the reads of row 1 below show.
        m.setValueAt(eval, 0, 2);
        m.setValueAt(85.0, 0, 4);   // becomes the default charge for 92506
        m.setValueAt(2.0, 0, 3);
        m.setValueAt(eval, 1, 2);   // picks up that default
        assertEquals(85.0, m.getValueAt(1, 4));
        assertTrue(ss.hasUnsavedData());
        ss.save();
        assertFalse(ss.hasUnsavedData());

        // Reloads the client from its data directory so the check sees what save wrote, not the
        // session still in memory.
        Session back = Client.load(c.getDataDir()).getSession(second.getDate());
        assertEquals("92506", back.getCPTCode());
        assertEquals(85.0, back.getCharge());
        assertTrue(back.wasIncludedInSummary());
        Preferences saved = Preferences.load(new File("Data", "prefs.dat"));
        assertEquals(85.0, saved.getCPTDefaultCharge("92506"));
        // A code that was never given a charge reports the general default charge.
        assertEquals(saved.getDefaultCharge(), saved.getCPTDefaultCharge("97530"));
    }

    @Test
    void aSessionWhoseCodeAndTheFallbackCodeAreNoLongerListedKeepsItsCode() throws Exception {
        QuickFillList cpt = ClientManager.getPrefs().getQuickFillCPT();
        QuickFillList.Item fallback = cpt.findItemWithValue("92507");
        // The index is found by reference so that the same item can go back at the same place.
        int at = 0;
        while (cpt.getElementAt(at) != fallback) at++;
        cpt.removeElementAt(at);
        try {
            Client c = TestApp.client("Quin", "Reed");
            Session s = c.addSession(new SimpleDate(5, 1, 2024, 9, 0, 0));
            s.setCPTCode("99999");
            ServicesSummary ss = new ServicesSummary(c);
            // Opening the summary alone leaves nothing unsaved, even with a code that is no longer
            // listed.
            assertFalse(ss.hasUnsavedData());
            ss.save();
            assertEquals("99999", Client.load(c.getDataDir()).getSession(s.getDate()).getCPTCode());
        } finally {
            cpt.insertElementAt(fallback, at);
        }
    }
}
