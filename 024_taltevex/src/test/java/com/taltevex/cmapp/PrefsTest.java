/*
 * Tests the preferences. The preferences window stores practice details, the name order and a new
 * password. A password is saved with a fresh salt each time, while a plain SHA-1 hash still
 * checks. The quick-fill lists, their editor and combo, and the ICD name lookup are also covered.
 * saved reloads Data/prefs.dat, so each check reads what was written to disk rather than the prefs
 * in memory.
 */
package com.taltevex.cmapp;

import static org.junit.jupiter.api.Assertions.*;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Preferences;
import com.taltevex.clientmanager.model.QuickFillList;
import com.taltevex.clientmanager.ui.QuickFillCombo;
import com.taltevex.clientmanager.ui.QuickFillEditor;
import com.taltevex.cmapp.ui.PrefsWindow;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrefsTest {
    @BeforeAll
    static void start() throws Exception { TestApp.start(); }

    private static Preferences saved() throws Exception { return Preferences.load(new File("Data", "prefs.dat")); }

    @Test
    void preferencesWindowStoresPracticeDetailsAndANewPassword() throws Exception {
        PrefsWindow w = new PrefsWindow();
        // Right after reloadData the window has no unsaved data; editing the fields below changes
        // that.
        w.reloadData();
        assertFalse(w.hasUnsavedData());
        ((JTextComponent) Ui.field(w, "providerName")).setText("Dr. Sam Lee");
        ((JTextComponent) Ui.field(w, "stateLicenseNo")).setText("SLP-1234");
        ((javax.swing.AbstractButton) Ui.field(w, "clientListLastFirst")).setSelected(true);
        ((JTextComponent) Ui.field(w, "password")).setText("new secret");
        assertTrue(w.hasUnsavedData());
        w.save();

        Preferences p = saved();
        assertEquals("Dr. Sam Lee", p.getName());
        assertEquals("SLP-1234", p.getLicenseNum());
        assertTrue(p.checkPassword("new secret"));
        assertFalse(p.checkPassword(TestApp.PASSWORD));
        // With last-first order on, a client's toString gives "Lee, Ann".
        assertEquals("Lee, Ann", TestApp.client("Ann", "Lee").toString());

        // Put things back for the other tests: the old password, first-last names
        ((javax.swing.AbstractButton) Ui.field(w, "clientListLastFirst")).setSelected(false);
        ((JTextComponent) Ui.field(w, "password")).setText(TestApp.PASSWORD);
        // Saving again restores the test password and first-last order for the other tests, which
        // share these prefs.
        w.save();
        assertTrue(saved().checkPassword(TestApp.PASSWORD));
    }

    @Test
    void aPasswordIsStoredSaltedAndAnOlderSha1OneStillLetsIn() throws Exception {
        Preferences p = saved();
        // The stored hash is private, so it is read and written through reflection.
        java.lang.reflect.Field stored = Preferences.class.getDeclaredField("_password");
        stored.setAccessible(true);
        p.setPassword("secret");
        byte[] first = (byte[]) stored.get(p);
        p.setPassword("secret");
        // Setting the same password twice must store different bytes.
        assertFalse(java.util.Arrays.equals(first, (byte[]) stored.get(p)), "each setting gets its own salt");
        assertTrue(p.checkPassword("secret"));
        // Checking is case sensitive.
        assertFalse(p.checkPassword("Secret"));

        // The hash that a prefs file written before holds
        stored.set(p, java.security.MessageDigest.getInstance("SHA").digest("secret".getBytes()));
        assertTrue(p.checkPassword("secret"));
        assertFalse(p.checkPassword("Secret"));
    }

    @Test
    void quickFillListsAreEditedSavedAndPickedFrom() throws Exception {
        QuickFillList prognosis = ClientManager.getPrefs().getQuickFillPrognosis();
        QuickFillEditor ed = new QuickFillEditor("Prognosis", prognosis, "Value");
        ed.reloadData();
        // A new item is added, then named and valued "Variable", and the list is sorted before
        // saving.
        Ui.find(ed, JButton.class, b -> "Add New Note".equals(b.getText())).doClick();
        ((JTextField) Ui.field(ed, "_wName")).setText("Variable");
        ((JTextField) Ui.field(ed, "_wValue")).setText("Variable");
        Ui.find(ed, JButton.class, b -> "Sort List".equals(b.getText())).doClick();
        ed.save();
        // The reloaded prefs find the new item by its value.
        assertEquals("Variable", saved().getQuickFillPrognosis().findItemWithValue("Variable").getName());
        // After sorting, "Excellent" comes first.
        assertEquals("Excellent", prognosis.getElementAt(0).toString());

        // The combo follows what is typed, and typing follows what is picked
        JTextField field = new JTextField();
        QuickFillCombo combo = new QuickFillCombo("Prognosis", field, prognosis, "Value");
        combo.setModel(prognosis);
        JComboBox<?> box = Ui.field(combo, "_wCombo");
        // Typing a value selects the item whose value matches.
        field.setText("Fair");
        assertEquals("Fair", ((QuickFillList.Item) box.getSelectedItem()).getValue());
        // Picking an item writes its value into the text field.
        box.setSelectedItem(prognosis.findItemWithValue("Guarded"));
        assertEquals("Guarded", field.getText());

        assertEquals("Dysarthria", ClientManager.getPrefs().getICDName("784.51"));
        // An unknown code gives an empty name, not null.
        assertEquals("", ClientManager.getPrefs().getICDName("000.00"));
    }
}
