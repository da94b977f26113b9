/*
 * Exercises several steps on the display names of m$fan blocks: turning them into resource keys
 * with per-language translation files, merging those files from one program into another, saving
 * and reopening the merged program, and cutting a program down to one language. Each test builds
 * programs through program(), which creates one fan block per display name. The translation step
 * gets a manager built by translations(String[]...) from rows of key, English text and French
 * text. displayName() and translations(ControlProgram, Locale) read back the results: a translated
 * display name becomes @ followed by the key, and each language's key-value pairs print as a map.
 */
package com.callazo.logicbuilder.foundation.resources;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.InternationalizedResourceAssistant;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeHost;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.MergeInternationalizedResourcesEditor;
import com.callazo.logicbuilder.foundation.services.ProgramEditing;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A program's display names made into translation keys with a translation file per language,
 * merged into a program whose file gives the same key another text, saved and opened again, and
 * cut down to one language.
 */
class TranslationResourcesTest {
    /**
     * JUnit gives each test a fresh temporary folder for the saved equipment file.
     */
    @TempDir
    File folder;

    /**
     * Matches the path declared for the display-name property in the m$fan definition below.
     */
    private static final Path DISPLAY_NAME = new PathInstance("DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='display-name']", "value");
    /**
     * An editor interaction whose callbacks do nothing, since nothing is drawn.
     */
    private static final EditorInteraction NO_WINDOW = new EditorInteraction() {
        public void needsRepainting(DirtyRegion dirtyRegion) {
        }

        public void editingStopped(DirtyRegion dirtyRegion) {
        }
    };

    /**
     * Built in the constructor; JUnit makes a new instance for each test method, so each test gets
     * its own librarian and host.
     */
    private final NativeHost host;

    TranslationResourcesTest() {
        // The m$fan definition is given inline, with a display-name property whose default text is
        // Supply fan.
        LibrarianInstance librarian = new LibrarianInstance(GlyphLordPlus.getInstance(), HeadlessHost.context());
        String definition = "<microblock-definition name='m$fan' display-name-key='fan.name' menu-image-key='fan' reference-name-prefix='fan'>"
                + "<well-known-property name='display-name' path=\"DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='display-name']\"/>"
                + "<properties><DIR reference-name='logic-builder'><CHRSTR reference-name='display-name' value='Supply fan'/></DIR></properties>"
                + "</microblock-definition>";
        librarian.addDefinitionManually(librarian.instantiateMicroblockDefinition(new ByteArrayInputStream(definition.getBytes(StandardCharsets.UTF_8)),
                "m$fan", new HashMap<>()));
        host = new NativeHost(librarian, HeadlessHost.context());
    }

    /**
     * Each name yields one fan, in the order given, so index 0 holds the first name; the name is
     * set for the default value set before the block is added.
     */
    private ControlProgram program(String... displayNames) {
        ControlProgram program = host.newProgram();
        program.setCreatedBy("tester");
        for (String displayName : displayNames) {
            Microblock fan = ((MicroblockDefinition) program.getLibrarian().getDefinition("m$fan"))
                    .createMicroblock(program.getValueSetLord().getDefaultValueSetIdentifier());
            fan.setNonUserEditablePropertyValue(DISPLAY_NAME, displayName, program.getValueSetLord().getDefaultValueSetIdentifier());
            new ProgramEditing(program, host.addService).add(fan);
        }
        return program;
    }

    /** Translates each text to the key and the texts per language given (key, English, French). */
    private static InternationalizedResourceAssistant.InternationalizedStringManager translations(String[]... rows) {
        // Indexed by English text (the second column), so getStringInfo looks up a display name as
        // English; two rows with the same English text would keep only the last one.
        Map<String, String[]> byText = new HashMap<>();
        for (String[] row : rows)
            byText.put(row[1], row);
        return new InternationalizedResourceAssistant.InternationalizedStringManager() {
            public InternationalizedResourceAssistant.StringInfo getStringInfo(String value) {
                return info(byText.get(value));
            }

            // Scans the rows in order and returns the first one with the key, or null when no row
            // has it.
            public InternationalizedResourceAssistant.StringInfo getStringInfoFromKey(String resourceKey) {
                for (String[] row : rows)
                    if (row[0].equals(resourceKey)) return info(row);
                return null;
            }

            // Only English and French are offered, so a translation file is expected for each of
            // these two.
            public List<Locale> getSupportedLocales() {
                return Arrays.asList(Locale.ENGLISH, Locale.FRENCH);
            }
        };
    }

    private static InternationalizedResourceAssistant.StringInfo info(String[] row) {
        // A null row, meaning text with no translation, gives a null StringInfo. French gets the
        // third column and every other locale gets the second.
        return row == null ? null : new InternationalizedResourceAssistant.StringInfo() {
            public String getResourceKey() {
                return row[0];
            }

            public String getLocalizedText(Locale locale) {
                return locale.equals(Locale.FRENCH) ? row[2] : row[1];
            }
        };
    }

    private static String displayName(ControlProgram program, int index) {
        return program.getLogicBlock().getLogicList().getMicroblocks().get(index)
                .getPropertyValue(DISPLAY_NAME, program.getValueSetLord().getDefaultValueSetIdentifier());
    }

    /**
     * Returns null when the program has no translation resource for the locale; otherwise returns
     * the pairs in toString form, such as [fan=Ventilateur de soufflage].
     */
    private static String translations(ControlProgram program, Locale locale) {
        Resource resource = MergeInternationalizedResourcesEditor.getInternationalizationResource(program.getResourceDirector(), locale);
        return resource == null ? null : MergeInternationalizedResourcesEditor.getKeyValuePairs(resource).toString();
    }

    @Test
    void translationKeysAreMergedIntoAProgramThatUsesTheKeyForAnotherText() throws Exception {
        // The source's Supply fan is given key fan, and its French text goes into the source's
        // French file.
        ControlProgram source = program("Supply fan");
        new InternationalizedResourceAssistant(source, host.serviceDirector, NO_WINDOW)
                .insertLocalizedText(translations(new String[]{"fan", "Supply fan", "Ventilateur de soufflage"}));
        assertEquals("@fan", displayName(source, 0));
        assertEquals("[fan=Ventilateur de soufflage]", translations(source, Locale.FRENCH));

        // The destination uses the same key, fan, for a different English text, Return fan.
        ControlProgram destination = program("Return fan");
        new InternationalizedResourceAssistant(destination, host.serviceDirector, NO_WINDOW)
                .insertLocalizedText(translations(new String[]{"fan", "Return fan", "Ventilateur de reprise"}));

        MergeInternationalizedResourcesEditor merge = new MergeInternationalizedResourcesEditor(source, destination, host.serviceDirector);
        // English is passed as the merge language; the second test shows a key renamed even when
        // the French texts match.
        merge.completeMerge(new LanguageInfo(Locale.ENGLISH));
        // the source's key is taken with another text, so the source's block is given a new key
        assertEquals("@fan_2", displayName(source, 0));
        // The destination's files now hold the renamed source key beside its own in both English
        // and French.
        assertEquals("[fan_2=Supply fan, fan=Return fan]", translations(destination, Locale.ENGLISH));
        assertEquals("[fan_2=Ventilateur de soufflage, fan=Ventilateur de reprise]", translations(destination, Locale.FRENCH));

        // the translation files travel with the program's file
        File file = new File(folder, "merged.equipment");
        // Saving must succeed, with the error list shown if it fails.
        assertTrue(host.serializer.serializeOutToSpecificFile(file, destination, host.saving(destination), null, "tester"), host.errors.toString());
        ControlProgram opened = host.serializer.serializeInSpecificFile(file, true, host.opening(), null, SerializationContext.EndUser);
        assertNotNull(opened, host.errors.toString());
        // The reopened program's French pairs equal the destination's, and the French resource
        // keeps the file name translations_fr.native.
        assertEquals(translations(destination, Locale.FRENCH), translations(opened, Locale.FRENCH));
        assertEquals("translations_fr.native", MergeInternationalizedResourcesEditor.getInternationalizationResource(opened.getResourceDirector(),
                Locale.FRENCH).getOriginalFileName());
    }

    @Test
    void aKeyRenamedForOneLanguageIsRenamedInTheLanguagesWhereItsTextIsTheSame() {
        ControlProgram source = program("Supply fan");
        new InternationalizedResourceAssistant(source, host.serviceDirector, NO_WINDOW)
                .insertLocalizedText(translations(new String[]{"fan", "Supply fan", "Ventilateur"}));
        ControlProgram destination = program("Return fan");
        new InternationalizedResourceAssistant(destination, host.serviceDirector, NO_WINDOW)
                .insertLocalizedText(translations(new String[]{"fan", "Return fan", "Ventilateur"}));

        // Here only the English texts differ, since both French texts are Ventilateur.
        new MergeInternationalizedResourcesEditor(source, destination, host.serviceDirector).completeMerge(new LanguageInfo(Locale.ENGLISH));
        assertEquals("@fan_2", displayName(source, 0));
        assertEquals("[fan_2=Supply fan, fan=Return fan]", translations(destination, Locale.ENGLISH));
        // The source's French entry is still renamed to fan_2 along with its English one.
        assertEquals("[fan_2=Ventilateur, fan=Ventilateur]", translations(destination, Locale.FRENCH));
    }

    @Test
    void aProgramCutDownToOneLanguageHoldsItsTextsAndNoTranslationFiles() {
        // Two fans, but the rows name only Supply fan, so Exhaust fan gets no key.
        ControlProgram program = program("Supply fan", "Exhaust fan");
        new InternationalizedResourceAssistant(program, host.serviceDirector, NO_WINDOW)
                .insertLocalizedText(translations(new String[]{"fan", "Supply fan", "Ventilateur de soufflage"}));

        // Cutting down to French writes the French text back into each translated display name.
        new InternationalizedResourceAssistant(program, host.serviceDirector, NO_WINDOW).removeAllButOneLanguage(Locale.FRENCH);
        assertEquals("Ventilateur de soufflage", displayName(program, 0));
        // a text that was never translated stays as it is
        assertEquals("Exhaust fan", displayName(program, 1));
        // No internationalization resource remains after the cut.
        assertTrue(program.getResourceDirector().getResourcesWithResourceType(ResourceTypeConstants.INTERNATIONALIZATION_FILE).isEmpty());
    }
}
