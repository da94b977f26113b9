/*
 * Exercises the value set editor against a real value set lord: unique default names, the add
 * dialog's validation, removal, and saving back to the lord. The program and the value set service
 * are dynamic proxies. The program records each change type passed to setModified, and the service
 * records each lord passed to notifyAvailableValueSetsChanged. Both throw on any other method, so
 * an unexpected call fails the test. The nested Dialog answers the add dialog from a scripted list
 * of names and records every error it is shown.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValueSetEditorTest {

    private static final LanguageInfo ENGLISH = new LanguageInfo(Locale.US, new ListResourceBundle() {
        protected Object[][] getContents() {
            return new Object[][]{
                    {"default-value-set-name", "Default"},
                    {"value-set-blank-error", "A name is required."},
                    {"value-set-too-long-error", "At most {0} characters."}};
        }
    });

    /** Answers the edit dialog with the names given, one per round; records what it was told. */
    private static class Dialog implements ValueSetEditor.ValueSetEditorInteraction {
        /**
         * Consumed from the front, one name per dialog round.
         */
        final Deque<String> answers;
        final List<String> messages = new ArrayList<>();

        Dialog(String... answers) {
            this.answers = new ArrayDeque<>(Arrays.asList(answers));
        }

        public boolean getValueSetInfo(ValueSetEditor.ValueSetInfo info, LanguageInfo languageInfo) {
            // When the answers run out the dialog reports false, as if the user cancelled.
            if (answers.isEmpty()) return false;
            info.name = answers.removeFirst();
            info.isMetric = true;
            return true;
        }

        public void displayNonUniqueErrorMessage() {
            messages.add("not unique");
        }

        public void reportErrorMessage(String message) {
            messages.add(message);
        }
    }

    @Test
    void valueSetsAreAddedRemovedAndSavedToTheLord() {
        List<Integer> changes = new ArrayList<>();
        Modifiable program = (Modifiable) Proxy.newProxyInstance(Modifiable.class.getClassLoader(), new Class<?>[]{Modifiable.class},
                (proxy, method, args) -> {
                    // Records the change type and returns null, since setModified has no result.
                    if (method.getName().equals("setModified")) return changes.add((Integer) args[1]) ? null : null;
                    throw new UnsupportedOperationException(method.getName());
                });
        ValueSetIdentifierLord lord = new ValueSetIdentifierLord(program, ENGLISH);
        // Created before the editor is built, so the editor starts with Default and Night.
        ValueSetIdentifier night = lord.createValueSet("Night", false, program, Locale.US, false);
        List<ValueSetIdentifierLord> notified = new ArrayList<>();

        ValueSetService service = (ValueSetService) Proxy.newProxyInstance(ValueSetService.class.getClassLoader(), new Class<?>[]{ValueSetService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("notifyAvailableValueSetsChanged")) return notified.add((ValueSetIdentifierLord) args[0]) ? null : null;
                    throw new UnsupportedOperationException(method.getName());
                });
        ValueSetEditor editor = new ValueSetEditor(lord, program, service, ENGLISH);
        // "Default" is already taken, so the unique name gets the suffix 2.
        assertEquals("Default2", editor.createUniqueValueSet().getName());

        Dialog dialog = new Dialog("  ", "x".repeat(41), "night", "  Summer ");
        assertTrue(editor.addNewValueSet(dialog, ENGLISH));
        assertEquals(Arrays.asList("A name is required.", "At most 40 characters.", "not unique"), dialog.messages);
        // A dialog with no answers returns false, so no value set is added.
        assertFalse(editor.addNewValueSet(new Dialog(), ENGLISH));

        // The lookup "NIGHT" finds the Night set, so lookups ignore case.
        editor.remove(Arrays.asList(editor.getValueSetIdentifier("NIGHT"), editor.getDefaultValueSetIdentifier()));
        editor.getDefaultValueSetIdentifier().setName("Renamed");
        changes.clear();
        editor.save();

        List<String> names = new ArrayList<>();
        for (ValueSetIdentifier valueSet : lord.getValueSetIdentifiers()) names.add(valueSet.getName());
        // After saving, the lord holds Default and the added Summer, and Night is gone.
        assertEquals(Arrays.asList("Default", "Summer"), names);
        assertFalse(lord.getValueSetIdentifiers().contains(night));
        assertTrue(lord.getValueSetIdentifiers().get(1).isMetric());
        assertTrue(lord.getDefaultValueSetIdentifier().isDefault());
        assertFalse(changes.isEmpty());
        // The service was told exactly once, with the lord that was saved.
        assertEquals(Arrays.asList(lord), notified);
    }
}
