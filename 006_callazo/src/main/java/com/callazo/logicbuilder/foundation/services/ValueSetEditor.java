package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A bean-like class that takes care of all of the value sets. To edit value sets, see this as the middle-man between
 * all of the information. All of its work needs to be finished (usually some sort of approve) before the bean can be saved.
 * <p/>
 * This is mostly used in the value set editor.
 */
public class ValueSetEditor {
    /**
     * Edits happen on these copies; the lord changes only in save().
     */
    private List<WorkingValueSetIdentifier> workingValueSetIdentifiers;
    /**
     * Originals queued for deletion; the deletion happens only in save().
     */
    private List<ValueSetIdentifier> removedValueSetIdentifiers;
    private ValueSetIdentifierLord valueSetIdentifierLord;
    private Modifiable modifiable;
    private ValueSetService valueSetService;
    private LanguageInfo applicationLanguageInfo;
    /**
     * Inclusive limit on the trimmed name: 40 characters pass, 41 are rejected by isValid.
     */
    public static final int MAXIMUM_CHARACTERS = 40;
    private WorkingValueSetIdentifier defaultWorkingValueSetIdentifier;


    /**
     * The working list is built right away, so the editor shows the lord as it was at
     * construction.
     */
    ValueSetEditor(ValueSetIdentifierLord valueSetIdentifierLord, Modifiable modifiable,
                   ValueSetService valueSetService, LanguageInfo applicationLanguageInfo) {
        workingValueSetIdentifiers = new ArrayList<WorkingValueSetIdentifier>();
        removedValueSetIdentifiers = new ArrayList<ValueSetIdentifier>();

        this.valueSetIdentifierLord = valueSetIdentifierLord;
        this.modifiable = modifiable;
        this.valueSetService = valueSetService;
        this.applicationLanguageInfo = applicationLanguageInfo;

        initializeValueSetLists();
    }

    /**
     * Takes all of the given value set identifiers and brings them into the working set
     */
    private void initializeValueSetLists() {
        WorkingValueSetIdentifier workingValueSetIdentifier;
        removedValueSetIdentifiers.clear();
        workingValueSetIdentifiers.clear();

        Iterator iterator = valueSetIdentifierLord.getValueSetIdentifiers().iterator();
        while (iterator.hasNext()) {
            ValueSetIdentifier valueSetIdentifier = (ValueSetIdentifier) iterator.next();
            workingValueSetIdentifier = new WorkingValueSetIdentifier(valueSetIdentifier);
            workingValueSetIdentifiers.add(workingValueSetIdentifier);

            // If several identifiers are flagged default, the last one is kept.
            // createUniqueValueSet reads this field, so it requires a default identifier in the
            // lord.
            if (valueSetIdentifier.isDefault())
                defaultWorkingValueSetIdentifier = workingValueSetIdentifier;
        }
    } // initializeValueSetLists

    /**
     * Returns the value set count from the perspective of the working value set idenitifer list
     *
     * @return int  The number of valueSets
     */
    public int getSize() {
        return workingValueSetIdentifiers.size();
    }

    /**
     * Given a value set index, this method returns the value set
     *
     * @param valueSetIndex The value set index
     * @return WorkingValueSetIdentifer  The value set that corresponds to the index.
     */
    public WorkingValueSetIdentifier getValueSetIdentifier(int valueSetIndex) {
        return workingValueSetIdentifiers.get(valueSetIndex);
    }

    /**
     * Creates a suitable value set name for creating a value set
     *
     * @return WorkingValueSetIdentifer The working value set identifer. Its data isn't final since it can still be modified.
     */
    public WorkingValueSetIdentifier createUniqueValueSet() {
        // Start by defaulting to the locale and metric defaults. The user can change those things later

        Locale defaultLocale = defaultWorkingValueSetIdentifier.getLocale();
        // The new set takes its locale and metric setting from the default set.
        boolean isMetricByDefault = defaultWorkingValueSetIdentifier.isMetric;
        String baseName = applicationLanguageInfo.getText("default-value-set-name");
        // Names are compared case-insensitively against the working list only, so the name of a
        // set removed earlier in this session can be used again.
        if (getValueSetIdentifier(baseName) == null) {
            return new WorkingValueSetIdentifier(baseName, defaultLocale, isMetricByDefault);
        }
        else {
            String testName;
            // Suffixes start at 2: base2, base3, and so on until one is free.
            int i = 2;
            testName = baseName + i;

            while (getValueSetIdentifier(testName) != null) {
                i++;
                testName = baseName + i;
            }

            // The result is not added to the list here; addNewValueSet adds it only after a
            // successful edit.
            return new WorkingValueSetIdentifier(testName, defaultLocale, isMetricByDefault);
        }
    }

    /**
     * Returns the working value set identifier with the given name. This is not case specific
     *
     * @param name The name
     * @return WorkingValueSetIdentifier or null if the name was not found.
     */
    public WorkingValueSetIdentifier getValueSetIdentifier(String name) {
        // Returns the first case-insensitive match, or null; a null name never matches.
        WorkingValueSetIdentifier soughtValueSetIdentifier = null;
        Iterator<WorkingValueSetIdentifier> iterator = workingValueSetIdentifiers.iterator();

        while (iterator.hasNext() && soughtValueSetIdentifier == null) {
            soughtValueSetIdentifier = iterator.next();
            if (!soughtValueSetIdentifier.getName().equalsIgnoreCase(name)) {
                soughtValueSetIdentifier = null;
            }
        } // while

        return soughtValueSetIdentifier;
    } // getValueSetIdentifier

    /**
     * Removes a value set from this bean, thereby marking it for removal when the data is saved.
     *
     * @param valueSetIdentifier The value set identifier to remove
     */
    public void remove(WorkingValueSetIdentifier valueSetIdentifier) {
        List<WorkingValueSetIdentifier> itemsToRemove = new ArrayList<WorkingValueSetIdentifier>();
        itemsToRemove.add(valueSetIdentifier);

        remove(itemsToRemove);
    }

    /**
     * Removes a group of value sets. This action is delayed until the saves is done.
     *
     * @param itemsToRemove The list of WorkingValueSetIdentifiers to remove.
     */
    public void remove(List<WorkingValueSetIdentifier> itemsToRemove) {
        for (WorkingValueSetIdentifier workingValueSetIdentifier : itemsToRemove) {
            // The default is skipped silently, so the other items in the same list are still
            // removed.
            if (workingValueSetIdentifier.isDefault())
                continue;  // Refuse to remove the default value set, no matter what the GUI shows

            workingValueSetIdentifiers.remove(workingValueSetIdentifier);
            if (workingValueSetIdentifier.originalValueSetIdentifier != null) // Note: This will be null for new and temporary value sets
                removedValueSetIdentifiers.add(workingValueSetIdentifier.originalValueSetIdentifier);
        } // for
    }

    /**
     * Saves all of the data. All problems should should be resolved before calling this method. This class also
     * fires off a "value set changed" event so you don't need to do that after saving.
     */
    public void save() {
        // Deletions run before the working sets are written, so a new set that reuses a removed
        // set's name is created only after the old one is gone.
        for (ValueSetIdentifier valueSetIdentifier : removedValueSetIdentifiers)
            valueSetIdentifierLord.remove(valueSetIdentifier, modifiable);

        for (WorkingValueSetIdentifier workingValueSetIdentifier : workingValueSetIdentifiers)
            workingValueSetIdentifier.save(valueSetIdentifierLord);

        // Listeners are told once, after all removals and writes.
        valueSetService.notifyAvailableValueSetsChanged(valueSetIdentifierLord);
    }

    /**
     * Adds a new value set (generates the unique value set name) and allows the user to edit it.
     *
     * @param valueSetEditorInteraction An object that allows the system to interact with the user for editing the value set
     * @param languageInfo              The languageInfo
     * @return Boolean true if the value set was added, or false if the value set was thrown out.
     */
    public boolean addNewValueSet(ValueSetEditorInteraction valueSetEditorInteraction, LanguageInfo languageInfo) {
        WorkingValueSetIdentifier workingValueSetIdentifier = createUniqueValueSet();
        // A cancelled edit throws the new set away; nothing is added.
        if (!edit(workingValueSetIdentifier, languageInfo, valueSetEditorInteraction))
            return false; // The user chose cancel

        workingValueSetIdentifiers.add(workingValueSetIdentifier);
        return true;
    }

    /**
     * This class represents a holder for a ValueSetIdentifier that can be edited without changing the underlying data
     * until the save is complete.
     */
    public class WorkingValueSetIdentifier {
        private String name;
        private String description;
        /**
         * Null for sets created in this editor; save() then creates them in the lord.
         */
        private ValueSetIdentifier originalValueSetIdentifier;
        private boolean isDefault;
        /**
         * setDescription and setLocale set this on any call, setName unless the name is locked,
         * and setMetric only when the value really changes.
         */
        private boolean wasModified = false;
        private Locale locale;
        private boolean isMetric;


        public WorkingValueSetIdentifier(ValueSetIdentifier originalValueSetIdentifer) {
            this.originalValueSetIdentifier = originalValueSetIdentifer;
            name = originalValueSetIdentifer.getName();
            description = originalValueSetIdentifer.getDescription();
            isDefault = originalValueSetIdentifer.isDefault();
            locale = originalValueSetIdentifer.getLanguageInfo().getLocale();  // The calling language
            isMetric = originalValueSetIdentifer.isMetric();
        } // constructor

        public WorkingValueSetIdentifier(String name, Locale locale, boolean isMetric) {
            this.locale = locale;
            this.name = name;
            description = "";
            isDefault = false;
            this.isMetric = isMetric;
        }

        /**
         * Returns the description of this value set
         *
         * @return String The description
         */
        public String getDescription() {
            return description;
        }

        /**
         * Sets the new description
         *
         * @param description The new description
         */
        public void setDescription(String description) {
            this.description = description;
            wasModified = true;
        }

        /**
         * Returns the name of this value set (in the locale used by the application)
         *
         * @return String The value set name.
         */
        public String getName() {
            return name;
        }

        /**
         * Renames the value set.
         *
         * @param name The new value set name.
         */
        public void setName(String name) {
            // The default set's name is locked; attempts to rename it are ignored without any
            // error.
            if (!canEditName())
                return;

            this.name = name;
            wasModified = true;
        }

        /**
         * Returns whether or not this value set is the default.
         *
         * @return Boolean true if this valueset is the default, or false if it is not.
         */
        public boolean isDefault() {
            return isDefault;
        }

        public boolean isWasModified() {
            return wasModified;
        }

        /**
         * Returns the locale of this value set.
         *
         * @return A Locale object of this value set's default locale.
         */
        public Locale getLocale() {
            return locale;
        }

        /**
         * Sets the default locale of this value set
         *
         * @param locale The new default locale to use.
         */
        public void setLocale(Locale locale) {
            this.locale = locale;
            wasModified = true;
        }

        /**
         * Returns the default type for this value set.
         *
         * @return The type is either true (metric) or false (english)
         */
        public boolean isMetric() {
            return isMetric;
        }

        /**
         * Sets the metric status of this value set.
         *
         * @param metric The new metric state for this valueSet
         */
        public void setMetric(boolean metric) {
            if (isMetric != metric) {
                isMetric = metric;
                wasModified = true;
            }
        }

        /**
         * Returns whether the name of the value set can be edited.
         *
         * @return Boolean true if the valueSet can be edited, or false if it cannot.
         */
        public boolean canEditName() {
            return !isDefault;
        }

        /**
         * Commits the data back into the main value sets.
         */
        public void save(ValueSetIdentifierLord valueSetIdentifierLord) {
            ValueSetIdentifier valueSetIdentifier = null;

            // A new set is created first and then gets all fields written below, the same way as
            // an existing one.
            if (originalValueSetIdentifier == null) {
                valueSetIdentifier = valueSetIdentifierLord.createValueSet(name, false, modifiable, locale, false);
            } else
                valueSetIdentifier = originalValueSetIdentifier;

            valueSetIdentifier.setName(name);
            valueSetIdentifier.setDescription(description);
            valueSetIdentifier.setLocale(locale);
            valueSetIdentifier.setMetric(isMetric);

            // Every set is written back, but only changes made through the setters mark modifiable
            // as modified.
            if (wasModified)
                modifiable.setModified(true, 4);
        } // save

        public String toString() {
            String identifierString;
            // Example: name "Main", locale en_US, English application locale and an empty
            // description give "Main (English (United States))".
            if (description.equals(""))
                identifierString = name + " (" + locale.getDisplayName(applicationLanguageInfo.getLocale()) + ")";
            else
                identifierString = name + " (" + locale.getDisplayName(applicationLanguageInfo.getLocale()) + ") " + description;
            return identifierString;
        }
    } // WorkingValueSetIdentifer

    /**
     * This class represents a simple struct that can hold information about a value set. This is mostly used for
     * interacting with edit criteria.
     */
    public class ValueSetInfo {
        public String name;
        public String description;
        public Locale locale;
        public boolean isMetric;
        public boolean canEditName;

        /**
         * Private, so only edit() creates these.
         */
        private ValueSetInfo(String name, String description, Locale locale, boolean isMetric, boolean canEditName) {
            this.canEditName = canEditName;
            this.locale = locale;
            this.name = name;
            this.description = description;
            this.isMetric = isMetric;
        }
    }

    /**
     * Edits the given WorkingValueSetIdentifer. When it is done here, its state should be correct for saving.
     *
     * @param workingValueSetIdentifier The working identifier to edit
     * @param languageInfo              The language info to use
     * @param interaction               Interaction interface
     * @return Boolean true if the identifer is valid and saved, or false if the save was canceled or an error occurred.
     */
    public boolean edit(WorkingValueSetIdentifier workingValueSetIdentifier, LanguageInfo languageInfo, ValueSetEditorInteraction interaction) {
        // The state of this bean should be correct when editing is done
        boolean keepAsking = true;
        boolean wasSaved = false;
        WorkingValueSetIdentifier tempWorkingValueSetIdentifer;
        // One ValueSetInfo is reused for every round of the dialog. After an error the same object
        // is passed again, holding the last entered values with the name trimmed.
        ValueSetInfo valueSetInfo = new ValueSetInfo(workingValueSetIdentifier.getName(),
                workingValueSetIdentifier.getDescription(),
                workingValueSetIdentifier.getLocale(),
                workingValueSetIdentifier.isMetric(),
                workingValueSetIdentifier.canEditName());

        // Loops until the input is valid and unique, or the user cancels; each error reopens the
        // dialog.
        while (keepAsking) {
            if (!interaction.getValueSetInfo(valueSetInfo, languageInfo)) {
                keepAsking = false;
                continue;
            }

            // Trimming before isValid means an all-blank name counts as empty and the length limit
            // applies to the trimmed name.
            valueSetInfo.name = valueSetInfo.name.trim(); // Help to keep names clean

            if (isValid(valueSetInfo, interaction)) {
                // The name needs to be unique
                tempWorkingValueSetIdentifer = getValueSetIdentifier(valueSetInfo.name);
                // The set being edited may keep its own name, including a change only in letter
                // case.
                if (tempWorkingValueSetIdentifer != null && tempWorkingValueSetIdentifer != workingValueSetIdentifier) {
                    interaction.displayNonUniqueErrorMessage();
                    continue;
                }

                // For the default set, setName ignores this rename, although the entered name was
                // still validated and checked for uniqueness.
                workingValueSetIdentifier.setName(valueSetInfo.name);
                workingValueSetIdentifier.setDescription(valueSetInfo.description);
                workingValueSetIdentifier.setLocale(valueSetInfo.locale);
                workingValueSetIdentifier.setMetric(valueSetInfo.isMetric);
                keepAsking = false;
                wasSaved = true;
            }
        }

        return wasSaved;
    } // edit

    /**
     * Performs any validation for when the use tried to apply the data
     *
     * @param valueSetInfo Value set info holder
     * @param interaction  The interaction interface
     * @return Boolean true if the value set is valid, or false otherwise
     */
    private boolean isValid(ValueSetInfo valueSetInfo, ValueSetEditorInteraction interaction) {
        if (valueSetInfo.name.equals("")) {
            interaction.reportErrorMessage(applicationLanguageInfo.getText("value-set-blank-error"));
            return false;
        }

        if (valueSetInfo.name.length() > MAXIMUM_CHARACTERS) {
            String message = applicationLanguageInfo.getText("value-set-too-long-error",
                    new Object[]{Integer.valueOf(MAXIMUM_CHARACTERS)});
            interaction.reportErrorMessage(message);
            return false;
        }

        return true; // by default, all is well
    }

    /**
     * Returns the default value set
     *
     * @return WorkingValueSetIdentifier The default value set
     */
    public WorkingValueSetIdentifier getDefaultValueSetIdentifier() {
        // Scans the current working list and returns the first default or null; the field set at
        // construction is not used.
        WorkingValueSetIdentifier workingValueSetIdentifier = null;
        Iterator<WorkingValueSetIdentifier> iterator = workingValueSetIdentifiers.iterator();

        while (iterator.hasNext() && workingValueSetIdentifier == null) {
            workingValueSetIdentifier = iterator.next();
            if (!workingValueSetIdentifier.isDefault()) {
                workingValueSetIdentifier = null;
            }
        } // while

        return workingValueSetIdentifier;
    }


    /**
     * Describes the interaction requirements of the ValueSetEditor. This interaction interface is required when doing
     * any function that would occur in the GUI (like creating/editing value sets).
     */
    public interface ValueSetEditorInteraction {

        /**
         * Popups up a dialog requesting the information about a value set. This is assumed to be used for creating a new
         * value set or an existing one. The given valueSetInfo object is filled in with the appropriate data if the method
         * succeeds (returns true). The locale argument is used to determine how to display the value set editing
         *
         * @param valueSetInfo The value set info to use
         * @param locale       The locale used to present any UI elements on the screen
         * @return boolean True if the info was obtained and the valueSetInfo object updated, or false if canceled.
         */
        public boolean getValueSetInfo(ValueSetInfo valueSetInfo, LanguageInfo locale);

        /**
         * Generic method for displaying a "non-unique" error message
         */
        public void displayNonUniqueErrorMessage();

        /**
         * Displays a generic error message
         *
         * @param message An error message
         */
        public void reportErrorMessage(String message);
    }  // ValueSetEditorInteraction
}
