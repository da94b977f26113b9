package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits the choices users add to a library's choice lists. Changes are kept in the editor until
 * save() hands them to the choice lord.
 */
public class ChoiceEditor {

    /** Why a choice the user entered was not added. */
    public enum AddChoiceError {
        EmptyValue,
        DuplicateValue
    }

    /** Asks the user for a new choice, and tells why one was refused. */
    public interface AddChoiceInteraction {
        /**
         * The user fills the editor's fields and ends with editingComplete: true to add the
         * choice, false to give up.
         */
        void promptForNewName(ChoicePropertyEditor editor, String valueHeaderText);

        void displayErrorMessage(String message, AddChoiceError addChoiceError);
    }

    /** One text field of a choice being entered. */
    public static class ChoiceField {
        private String value = "";

        public void setValue(String value) {
            this.value = value == null ? "" : value;
        }

        String getValue() {
            return value;
        }
    }

    /** The fields of a choice being entered: its value and the name shown for it. */
    public static class ChoicePropertyEditor {
        private final ChoiceField keyValueField = new ChoiceField();
        private final ChoiceField displayNameField = new ChoiceField();
        private Boolean accepted;

        public ChoiceField getKeyValueField() {
            return keyValueField;
        }

        public ChoiceField getDisplayNameField() {
            return displayNameField;
        }

        /** Ends the entry: true adds the choice, false gives up. */
        public void editingComplete(boolean accept) {
            accepted = accept;
        }
    }

    /** A choice list users may add choices to, with the choices added so far. */
    public static class UserChoice {
        private final String key;
        private final List<Choice> choices;

        UserChoice(String key, List<Choice> choices) {
            this.key = key;
            this.choices = choices;
        }
    }

    private final ChoiceLord choiceLord;
    private final Map<String, UserChoice> userChoices = new LinkedHashMap<String, UserChoice>();

    ChoiceEditor(ChoiceLord choiceLord) {
        this.choiceLord = choiceLord;
    }

    /** @return the list of that key as this editor has it (every list may be added to). */
    public UserChoice getUserDefinedChoice(String key) {
        UserChoice userChoice = userChoices.get(key);
        if (userChoice == null) {
            List<Choice> saved = choiceLord.getUserDefinedChoices(key);
            userChoice = new UserChoice(key, saved == null ? new ArrayList<Choice>() : saved);
            userChoices.put(key, userChoice);
        }
        return userChoice;
    }

    /** @return the choice of that value users added to the list, or null. */
    public Choice getUserDefinedChoice(UserChoice userChoice, String value) {
        for (Choice choice : userChoice.choices) {
            if (choice.getValue().equals(value))
                return choice;
        }
        return null;
    }

    /**
     * Asks for a new choice until one is added or the user gives up: an empty value or one the
     * list holds already is refused with a message, and asked for again.
     */
    public void addChoiceFromUser(UserChoice userChoice, LanguageInfo languageInfo, AddChoiceInteraction interaction) {
        while (true) {
            ChoicePropertyEditor editor = new ChoicePropertyEditor();
            interaction.promptForNewName(editor, languageInfo.getText("choice-value-header"));
            if (editor.accepted == null || !editor.accepted)
                return;
            String value = editor.getKeyValueField().getValue().trim();
            if (value.isEmpty()) {
                interaction.displayErrorMessage(languageInfo.getText("choice-value-empty"), AddChoiceError.EmptyValue);
            } else if (getUserDefinedChoice(userChoice, value) != null) {
                interaction.displayErrorMessage(languageInfo.getText("choice-value-duplicate", value), AddChoiceError.DuplicateValue);
            } else {
                String displayName = editor.getDisplayNameField().getValue().trim();
                userChoice.choices.add(new UserDefinedChoice(displayName.isEmpty() ? value : displayName, value));
                return;
            }
        }
    }

    /** The choice list of the categories alarms and schedules are put in. */
    public static final String ALARM_SCHEDULE_CATEGORIES = "alarm-schedule-categories";
    private boolean alarmScheduleCategoriesRestored;

    /** Drops the categories users added, leaving the list's own; saved by save(). */
    public void restoreAlarmScheduleCategoriesDefaults() {
        getUserDefinedChoice(ALARM_SCHEDULE_CATEGORIES).choices.clear();
        alarmScheduleCategoriesRestored = true;
    }

    /** Hands the lists edited to the choice lord. */
    public void save() {
        for (UserChoice userChoice : userChoices.values()) {
            if (!userChoice.choices.isEmpty() || (alarmScheduleCategoriesRestored && userChoice.key.equals(ALARM_SCHEDULE_CATEGORIES)))
                choiceLord.setUserDefinedChoices(userChoice.key, userChoice.choices);
        }
    }

    /** A choice a user added: the name shown for it stands where a resource key would. */
    private static class UserDefinedChoice implements Choice {
        private final String resourceKey;
        private final String value;

        UserDefinedChoice(String resourceKey, String value) {
            this.resourceKey = resourceKey;
            this.value = value;
        }

        public String getResourceKey() {
            return resourceKey;
        }

        public String getValue() {
            return value;
        }
    }
}
