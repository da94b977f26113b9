package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorWithMultiblocks;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceTypeConstants;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.MergeInternationalizedResourcesEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A route for manipulating the actual internationalized properties such as Display Name or Property Page Text which
 * exist on microblock properties as well as text which exists in text figures.
 */

public class InternationalizedResourceAssistant implements DesignTimeEnabled {
    private ControlProgram controlProgram;
    private DisplayedFieldEditorInfo displayedFieldEditorInfo;
    private ServiceDirector serviceDirector;

    /**
     * Constructor
     * @param controlProgram the ControlProgram
     * @param serviceDirector the ServiceDirector
     * @param editorInteraction an adaptor used for interacting with UI such as prompting users for data
     */

    public InternationalizedResourceAssistant(ControlProgram controlProgram, ServiceDirector serviceDirector, EditorInteraction editorInteraction) {
        this.controlProgram = controlProgram;
        this.serviceDirector = serviceDirector;
        // One editor info is built here and shared by every displayed field editor created by the
        // visitors.
        this.displayedFieldEditorInfo = DisplayedFieldEditorInfo.create(editorInteraction, controlProgram, true, null);
    }

    public ControlProgram getControlProgram() {
        return controlProgram;
    }

    /**
     * Gets the localized text for the ControlProgram.  It returns a Collection of String objects that can be fed
     * to a {@link InternationalizedStringManager} which will generate key-resource pairs and return this in the form of
     * a {@link StringInfo}.
     *
     * @return the distinct localizable texts, or null if there is no ControlProgram
     */

    public Collection<String> getLocalizableText() {
        // A missing ControlProgram yields null, not an empty collection, so callers must check for
        // it.
        if (this.controlProgram == null) {
            return null;
        }
        // Texts are read only from the default value set. Values held in other value sets are
        // never collected.
        ValueSetIdentifier defaultValueSetIdentifier = this.controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        ReadInternationalizedVisitor internationalizedVisitor = new ReadInternationalizedVisitor();
        this.visitLocalizedTextFields(this.controlProgram.getLogicBlock().getLogicList(), internationalizedVisitor, defaultValueSetIdentifier);
        return internationalizedVisitor.localedText;
    }

    /**
     * Collects the distinct texts of all localized fields and text figures in first-seen order.
     */
    private class ReadInternationalizedVisitor implements InternationalizedVisitor {
        private List<String> localedText = new ArrayList<>();

        public void visitingMicroblockProperty(LogicList parentLogicList, Microblock microblock, Path propertyPath, String propertyValue) {
            this.addText(propertyValue);
        }

        public void visitingTextFigure(LogicList parentLogicList, TextFigure textFigureToVisit, String textFigureText) {
            this.addText(textFigureText);
        }

        public void addText(String text) {
            // A linear contains check keeps the texts in first-seen order with no duplicates. A
            // null value is not filtered out, so it is collected at most once like any other text.
            if (!this.localedText.contains(text)) {
                this.localedText.add(text);
            }
        }
    }

    /**
     * Inserts the localizable text into the values.  Every text known to the InternationalizedStringManager is replaced
     * by '@' followed by its resource key, and the used keys are written into the native resource files for each
     * Locale in the InternationalizedStringManager's supported list, so make sure that this list is valid.
     *
     * @param internationalizedStringManager the InternationalizedStringManager
     */

    public void insertLocalizedText(InternationalizedStringManager internationalizedStringManager) {
        if (this.controlProgram == null) {
            return;
        }
        ValueSetIdentifier defaultValueSetIdentifier = this.controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        InsertInternationalizedVisitor internationalizedVisitor = new InsertInternationalizedVisitor(internationalizedStringManager, defaultValueSetIdentifier);
        this.visitLocalizedTextFields(this.controlProgram.getLogicBlock().getLogicList(), internationalizedVisitor, defaultValueSetIdentifier);

        // Native files are written only after the whole program has been visited. That way only
        // keys actually placed in the program are written, and texts the manager knows but the
        // program does not use are left out.
        this.generateNativeFiles(internationalizedStringManager, internationalizedVisitor.usedKeys);
    }

    /**
     * Replaces every text known to the string manager with '@' plus its key, and collects each
     * distinct key for the native files.
     */
    private class InsertInternationalizedVisitor implements InternationalizedVisitor {

        private InternationalizedStringManager stringManager;

        private List<String> usedKeys = new ArrayList<>();

        private ValueSetIdentifier valueSetIdentifier;

        public InsertInternationalizedVisitor(InternationalizedStringManager internationalizedStringManager, ValueSetIdentifier valueSetIdentifier) {
            this.valueSetIdentifier = valueSetIdentifier;
            this.stringManager = internationalizedStringManager;
        }

        public void visitingMicroblockProperty(LogicList parentLogicList, Microblock microblock, Path propertyPath, String propertyValue) {
            StringInfo stringInfo = stringManager.getStringInfo(propertyValue);

            if (stringInfo != null) {
                // A char plus a String concatenates, so a key "K1" is stored as "@K1".
                // removeAllButOneLanguage relies on this prefix to tell keys from plain text.
                String resourceKey = '@' + stringInfo.getResourceKey();

                // A fresh editor is created for each changed property, with the visitor's value
                // set, so the new value goes into the default value set that was read from.
                PropertyDisplayedFieldEditor displayedFieldEditor = (PropertyDisplayedFieldEditor) microblock.getMicroblockDefinition().createDisplayedFieldEditor(
                                                    displayedFieldEditorInfo, parentLogicList, microblock, controlProgram.getUndoLord(), serviceDirector, valueSetIdentifier);
                displayedFieldEditor.setPropertyValue(propertyPath, resourceKey);

                // The key is recorded without the '@', because generateNativeFiles looks it up
                // with getStringInfoFromKey.
                this.addUsedKey(stringInfo.getResourceKey());
            }
        }

        public void visitingTextFigure(LogicList parentLogicList, TextFigure textFigureToVisit, String textFigureText) {
            StringInfo stringInfo = this.stringManager.getStringInfo(textFigureText);

            if (stringInfo != null) {
                String resourceKey = '@' + stringInfo.getResourceKey();
                textFigureToVisit.setText(resourceKey);
                this.addUsedKey(stringInfo.getResourceKey());
            }
        }

        private void addUsedKey(String key) {
            if (!this.usedKeys.contains(key)) {
                this.usedKeys.add(key);
            }
        }
    }

    /**
     * A convenience method to change the values of all localized text properties of the ControlProgram.
     *
     * @param remappedResources a HashMap containing values which we need to fix in the ControlProgram as String to String
     *                          key-resource pairs.
     */

    public void remapResourceKeys(HashMap<String, String> remappedResources) {
        if (this.controlProgram == null) {
            return;
        }
        ValueSetIdentifier defaultValueSetIdentifier = this.controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        ConflictsInternationalizedVisitor internationalizedVisitor = new ConflictsInternationalizedVisitor(remappedResources, defaultValueSetIdentifier);
        this.visitLocalizedTextFields(this.controlProgram.getLogicBlock().getLogicList(), internationalizedVisitor, defaultValueSetIdentifier);
    }

    /**
     * Rewrites fields whose current text appears as a key in the remapping map. Fields not in the
     * map are left as they are.
     */
    private class ConflictsInternationalizedVisitor implements InternationalizedVisitor {
        private List<String> usedKeys = new ArrayList<>();
        private HashMap<String, String> remappedResources;
        private ValueSetIdentifier valueSetIdentifier;

        public ConflictsInternationalizedVisitor(HashMap<String, String> remappedResources, ValueSetIdentifier valueSetIdentifier) {
            this.valueSetIdentifier = valueSetIdentifier;
            this.remappedResources = remappedResources;
        }

        public void visitingMicroblockProperty(LogicList parentLogicList, Microblock microblock, Path propertyPath, String propertyValue) {
            // Lookup is by the field's current text, so a field whose text is not a key in the map
            // is left unchanged.
            String newResource = this.remappedResources.get(propertyValue);
            if (newResource != null) {
                PropertyDisplayedFieldEditor displayedFieldEditor = (PropertyDisplayedFieldEditor) microblock.getMicroblockDefinition().createDisplayedFieldEditor(
                                                        displayedFieldEditorInfo, parentLogicList, microblock, controlProgram.getUndoLord(), serviceDirector, valueSetIdentifier);
                displayedFieldEditor.setPropertyValue(propertyPath, newResource);

                addUsedKey(newResource);
            }
        }

        public void visitingTextFigure(LogicList parentLogicList, TextFigure textFigureToVisit, String textFigureText) {
            String newResource = this.remappedResources.get(textFigureText);
            if (newResource != null) {
                // The remapped value is written verbatim, with no '@' added. The map must
                // therefore be keyed and valued by the full stored text, e.g. "@K1" to "@K7" for a
                // localized field.
                textFigureToVisit.setText(newResource);
                this.addUsedKey(newResource);
            }
        }

        private void addUsedKey(String key) {
            if (!this.usedKeys.contains(key)) {
                this.usedKeys.add(key);
            }
        }
    }

    /**
     * Traverses a LogicList and invokes the visitor when an internationalized property has been visited.
     * It is important to note this will call this for every sub-logicblock as well and will visit them.  The
     * valueSetIdentifier must be the default value set since this will be the point where the resource key is obtained.
     *
     * @param logicList the logiclist
     * @param internationalizedVisitor the InternationalizedVisitor public interface.
     * @param valueSetIdentifier the value set identifier for the value set.  This must be the default value set.
     */

    private void visitLocalizedTextFields(LogicList logicList, final InternationalizedVisitor internationalizedVisitor, final ValueSetIdentifier valueSetIdentifier) {
        logicList.visitElementsAndMultiblocks(25, new LogicListVisitorWithMultiblocks() {

            public void visitingMicroblock(LogicList parentLogicList, Microblock microblock) {
                visitMicroblockTextFields(parentLogicList, microblock, internationalizedVisitor, valueSetIdentifier);
            }

            public void visitingWire(LogicList parentLogicList, Wire wire) {}
            public void visitingLabel(LogicList parentLogicList, Label label) {}

            public void visitingFigure(LogicList parentLogicList, Figure figure) {
                // Only TextFigure instances carry localizable text. Other figures, wires and
                // labels are passed over.
                if (figure instanceof TextFigure) {
                    TextFigure textFigure = (TextFigure) figure;
                    internationalizedVisitor.visitingTextFigure(parentLogicList, textFigure, textFigure.getText());
                }
            }
        });
    }

    /**
     * Visits microblock properties which are listed as being localized.  The properties we collect are as follows:
     *
     * DISPLAY_NAME, DESCRIPTION, PROPERTY_PAGE_TEXT, ALARM_TEXT and ALARM_RETURN_TO_NORMAL_TEXT.
     *
     * @param parentLogicList the LogicList which holds the microblock
     * @param microblock the microblock
     * @param internationalizedVisitor a public interface which will be invoked when internationalized property fields are visited.
     * @param valueSetIdentifier the value set identifier.  Must be the default value set.
     */

    private void visitMicroblockTextFields(LogicList parentLogicList, Microblock microblock, InternationalizedVisitor internationalizedVisitor, ValueSetIdentifier valueSetIdentifier) {
        // The call order fixes the visiting order documented on InternationalizedVisitor. It also
        // sets the order in which texts are first collected by getLocalizableText.
        this.visitMicroblockWellKnownProperty(parentLogicList, microblock, WellKnownPropertyConstants.DISPLAY_NAME, internationalizedVisitor, valueSetIdentifier);
        this.visitMicroblockWellKnownProperty(parentLogicList, microblock, WellKnownPropertyConstants.DESCRIPTION, internationalizedVisitor, valueSetIdentifier);
        this.visitMicroblockWellKnownProperty(parentLogicList, microblock, WellKnownPropertyConstants.PROPERTY_PAGE_TEXT, internationalizedVisitor, valueSetIdentifier);
        this.visitMicroblockWellKnownProperty(parentLogicList, microblock, WellKnownPropertyConstants.ALARM_TEXT, internationalizedVisitor, valueSetIdentifier);
        this.visitMicroblockWellKnownProperty(parentLogicList, microblock, WellKnownPropertyConstants.ALARM_RETURN_TO_NORMAL_TEXT, internationalizedVisitor, valueSetIdentifier);
    }

    private void visitMicroblockWellKnownProperty(LogicList parentLogicList, Microblock microblock, WellKnownProperty wellKnownProperty, InternationalizedVisitor internationalizedVisitor, ValueSetIdentifier valueSetIdentifier) {
        WellKnownProperties wellKnownProperties = microblock.getMicroblockDefinition().getWellKnownProperties();
        List<PathWithDisplayName> propertyPaths = wellKnownProperties.getAsList(wellKnownProperty);

        // Definitions that do not declare this well-known property are skipped. Both a null and an
        // empty list mean none.
        if (propertyPaths == null || propertyPaths.isEmpty()) {
            return;
        }

        // Each path is visited separately, so one property kind can produce several visits for a
        // single microblock.
        for (Path path : propertyPaths) {
            String pathValue = microblock.getPropertyValue(path, valueSetIdentifier);
            internationalizedVisitor.visitingMicroblockProperty(parentLogicList, microblock, path, pathValue);
        }
    }

    /**
     * The map holds one list per supported locale, filled with key-text pairs for the used keys
     * only.
     */
    private void generateNativeFiles(InternationalizedStringManager stringManager, List<String> usedKeys) {
        HashMap<Locale, List<MergeInternationalizedResourcesEditor.ResourceKeyValue>> mapOfLocaleToResourceKeys = createLocaleStringBufferMap(stringManager.getSupportedLocales());

        for (String key : usedKeys) {
            generateTextForAllLanguages(mapOfLocaleToResourceKeys, key, stringManager);
        }

        generateActualNativeFileResources(mapOfLocaleToResourceKeys);
    }


    private void generateTextForAllLanguages(HashMap<Locale, List<MergeInternationalizedResourcesEditor.ResourceKeyValue>> mapOfLocaleToResourceKeys, String key, InternationalizedStringManager stringManager) {
        StringInfo localizedStringInfo = stringManager.getStringInfoFromKey(key);

        for (Locale locale : stringManager.getSupportedLocales()) {
            // A null text means this locale has no translation for the key, so the key is left out
            // of that locale's file.
            String text = localizedStringInfo.getLocalizedText(locale);
            if (text != null) {
                MergeInternationalizedResourcesEditor.ResourceKeyValue keyValuePair = new MergeInternationalizedResourcesEditor.ResourceKeyValue(localizedStringInfo.getResourceKey(), text);
                List<MergeInternationalizedResourcesEditor.ResourceKeyValue> resourceKeys = mapOfLocaleToResourceKeys.get(locale);
                // The list is expected to exist because the map was built from
                // getSupportedLocales. This relies on that call returning the same locales both
                // times, since a locale added in between would give null here.
                resourceKeys.add(keyValuePair);
            }
        }
    }

    private HashMap<Locale, List<MergeInternationalizedResourcesEditor.ResourceKeyValue>> createLocaleStringBufferMap(List<Locale> supportedLocales) {
        HashMap<Locale, List<MergeInternationalizedResourcesEditor.ResourceKeyValue>> mapOfLocaleToResourceKeys = new HashMap<>();
        for (Locale locale : supportedLocales) {
            mapOfLocaleToResourceKeys.put(locale, new ArrayList<MergeInternationalizedResourcesEditor.ResourceKeyValue>());
        }
        return mapOfLocaleToResourceKeys;
    }

    private void generateActualNativeFileResources(HashMap<Locale, List<MergeInternationalizedResourcesEditor.ResourceKeyValue>> mapOfLocaleToResourceKeys) {
        // HashMap order is unspecified, so the locale files are written in no fixed order.
        for (Locale locale : mapOfLocaleToResourceKeys.keySet()) {
            List<MergeInternationalizedResourcesEditor.ResourceKeyValue> resourceKeys = mapOfLocaleToResourceKeys.get(locale);
            // This is called for every supported locale, including one whose list is empty.
            MergeInternationalizedResourcesEditor.overwriteInternationalizedResource(locale, resourceKeys, this.controlProgram.getResourceDirector());
        }
    }

    /**
     * This object will be enabled at design time.
     * @return true
     */

    public boolean isDesignTime() {
        return true;
    }

    /**
     * The purpose of this method is to strip an internationalized document down to just one language.  Resource keys are
     * replaced by the kept language's text, all non-default value sets are removed, and all internationalization resource
     * files are removed whether they're used or not.  Keys that have no value in the kept language are left in the
     * document and it's up to you to remove them.
     *
     * @param localeToKeep the Locale that you wish to keep.
     */

    public void removeAllButOneLanguage(final Locale localeToKeep) {
        Resource resource = MergeInternationalizedResourcesEditor.getInternationalizationResource(this.controlProgram.getResourceDirector(), localeToKeep);
        // If the kept locale has no internationalization file, the method returns before touching
        // anything. The other value sets, the other language files and the '@' keys all stay as
        // they were.
        if (resource == null) {
            return;
        }
        // The key-value pairs must be read here, before the value sets are trimmed and before
        // every internationalization file is removed at the end. Once the files are gone, there is
        // nothing left to look the keys up in.
        final Map<String, String> resourceValuesMap = MergeInternationalizedResourcesEditor.getKeyValuePairsMap(resource);

        /*
          Get the default value set identifier and remap the fields to the exact properties.
          This will handle all of the fields in the control program with internationalization.
         */

        final ValueSetIdentifier defaultValueSetIdentifier = this.controlProgram.getValueSetLord().getDefaultValueSetIdentifier();

        /*
            Remove all non-default value sets.
         */

        List<ValueSetIdentifier> valueSetList = new ArrayList<>(this.controlProgram.getValueSetLord().getValueSetIdentifiers());
        // This iterates over a copy because removing a value set changes the lord's own list while
        // the loop is running.
        for (ValueSetIdentifier valueSetIdentifier : valueSetList) {
            // Value sets are compared by reference, so only the exact instance returned as the
            // default is kept and every other entry is removed.
            if (valueSetIdentifier != defaultValueSetIdentifier) {
                this.controlProgram.getValueSetLord().remove(valueSetIdentifier, this.controlProgram);
            }
        }

        /*
         * Now visit the fields on the default value set.
         */
        this.visitLocalizedTextFields(this.controlProgram.getLogicBlock().getLogicList(), new InternationalizedVisitor() {
            public void visitingMicroblockProperty(LogicList parentLogicList, Microblock microblock, Path propertyPath, String propertyValue) {
                if (propertyValue == null) {
                    return;
                }
                // Only values with the '@' prefix written by insertLocalizedText are treated as
                // keys. The prefix is stripped so "@K1" is looked up as "K1". Plain text is left
                // untouched.
                if (propertyValue.startsWith("@")) {
                    propertyValue = propertyValue.substring(1);
                } else {
                    return;    // Not internationalized, skip it.
                }

                // A key with no value in the kept locale is left as "@key" in the document.
                String newValue = resourceValuesMap.get(propertyValue);
                if (newValue != null) {
                    PropertyDisplayedFieldEditor displayedFieldEditor = (PropertyDisplayedFieldEditor) microblock.getMicroblockDefinition().createDisplayedFieldEditor(
                            displayedFieldEditorInfo, parentLogicList, microblock, controlProgram.getUndoLord(), serviceDirector, defaultValueSetIdentifier);
                    displayedFieldEditor.setPropertyValue(propertyPath, newValue);
                }
            }

            public void visitingTextFigure(LogicList parentLogicList, TextFigure textFigureToVisit, String textFigureText) {
                if (textFigureText == null) {
                    return;
                }
                if (textFigureText.startsWith("@")) {
                    textFigureText = textFigureText.substring(1);
                } else {
                    return;     // Not internationalized, skip it.
                }

                /*
                  Keys without a value in the kept language are left unchanged.
                 */

                String newValue = resourceValuesMap.get(textFigureText);
                // The glyph set is switched only when the text was actually replaced. A figure
                // that keeps its "@key", or was never localized, keeps its current glyph set.
                if (newValue != null) {
                    textFigureToVisit.setText(newValue);

                    // Switch to the default glyph set for the kept locale.

                    final int size  = textFigureToVisit.getGlyphSet().getSize();
                    // The figure's current glyph size is carried over, so a 12-size figure asks
                    // for a 12-size glyph set in the kept locale.
                    final GlyphSet glyphSet = InternationalizedResourceAssistant.getDefaultGlyphSet_WaferForEnglish(localeToKeep, size,
                            (ResourceLord) defaultValueSetIdentifier.getLanguageInfo().getResourceLookup());
                    textFigureToVisit.setGlyphSet(glyphSet);
                }
            }
        }, defaultValueSetIdentifier);

        /*
            Remove the languages.
         */

        this.removeAllInternationalizedResourceLocales(this.controlProgram);
    }

    /**
     * Gets the default glyph set for a Locale.  For English the wafer glyph set is used, otherwise the
     * language pack's default font for the Locale.
     *
     * @param locale the Locale to use as we're seeking glyphs
     * @param size   The default size to get the resource
     * @param resourceLord the ResourceLord used to find items in the application.
     *
     * @return the GlyphSet; for English, the wafer glyph set of the given size.
     */

    public static GlyphSet getDefaultGlyphSet_WaferForEnglish( Locale locale, int size, ResourceLord resourceLord )
    {
        // Locale.equals needs an exact match. Locale.ENGLISH has no country, so a locale such as
        // en_US takes the language pack branch, not the wafer one.
        if (locale.equals(Locale.ENGLISH)) {
            return GlyphLordPlus.getInstance().getGlyphSet("wafer", 0, size);
        } else {
            Font font = resourceLord.getLanguagePackFontLord().getDefaultFont(locale, size);
            // The glyph set is built from the font's own name and size. If the language pack
            // returns a font of another size, that size wins over the requested one.
            return GlyphLordPlus.getInstance().getGlyphSet(font.getName(), 0, font.getSize());
        }
    }

    /**
     * Removes all of the Internationalized Resource Files from the ControlProgram.
     */

    private void removeAllInternationalizedResourceLocales(ControlProgram controlProgram) {
        // Make a copy of the collection to make it safe to iterate over it and remove each element.
        List<Resource> resources = new ArrayList<>( controlProgram.getResourceDirector().getResourcesWithResourceType(ResourceTypeConstants.INTERNATIONALIZATION_FILE) );
        for (Resource resource : resources) {
            controlProgram.getResourceDirector().removeResource(resource);
        }
    }


    /**
     * A class which can be used to visit and modify the underlying ControlProgram.
     */

    public static interface InternationalizedVisitor {
        /**
         * Visits microblock properties.  The display name will be visited first, followed by the description, followed by the
         * property page text, followed by the alarm text, and then followed by the alarm return to normal text.
         *
         * @param parentLogicList The parent logic list.
         * @param microblock The microblock which is being visiting
         * @param propertyPath The path of the property
         * @param propertyValue The current value of the property.  It will typically be something like "My Text"
         */

        public void visitingMicroblockProperty(LogicList parentLogicList, Microblock microblock, Path propertyPath, String propertyValue);

        /**
         * Invoked when a TextFigure is discovered.  It is important to note that the text
         * could be anything.
         *
         * @param parentLogicList The parent logic list.
         * @param textFigureToVisit The TextFigure which is being visited
         * @param textFigureText The text that is located in the text figure.
         */

        public void visitingTextFigure(LogicList parentLogicList, TextFigure textFigureToVisit, String textFigureText);
    }

    /**
     * An interface between this object and the internationalized strings.
     */

    public interface InternationalizedStringManager {

        /**
         * Gets the StringInfo object for a particular string.
         *
         * @param value The value of the text as it was read from a text field.
         *
         * @return the StringInfo object or null if there isn't one.
         */

        public StringInfo getStringInfo(String value);

        /**
         * Accepts a resource key and retrieves the remaining information.  This is useful for converting from a key to
         * all values.
         *
         * @param resourceKey the resource key for retrieving the object.
         *
         * @return the resulting StringInfo or null if no resource exists.
         */

        public StringInfo getStringInfoFromKey(String resourceKey);

        /**
         * Gets the Locale's that are supported by this object.
         * @return the Locale's.
         */

        public List<Locale> getSupportedLocales();
    }

    /**
     * A representation of a particular key value with keys assigned with values.
     */

    public interface StringInfo {
        /**
         * Gets the Resource Key for this block.
         * @return the Resource Key that has been assigned.
         */

        public String getResourceKey();

        /**
         * Gets the localized text for a particular string by Locale or null if the Locale has no value.
         * @param locale the Locale
         * @return the value associated with this Locale.
         */

        public String getLocalizedText(Locale locale);
    }

}
