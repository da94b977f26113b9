package com.callazo.logicbuilder.foundation.valueset;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.services.TestGeneratorService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the value sets of a control program. There is always one default value set; a new lord
 * starts with it, named by the "default-value-set-name" text in the given language.
 */
public class ValueSetIdentifierLord {

    /**
     * One value set made again in a test: the variable, the foundation (the Modifiable), name,
     * default flag, locale tag and metric flag.
     */
    private static final String VALUE_SET_FORMAT =
        "{0}ValueSetIdentifier {1}{2} = controlProgram.getValueSetLord().createValueSet(\"{3}\", {4}, {5}, java.util.Locale.forLanguageTag(\"{6}\"), {7});\n";

    /** The change type given to Modifiable.setModified for a value set change. */
    private static final int VALUE_SET_CHANGE = 4;

    private final List<ValueSetIdentifier> valueSetIdentifiers = new ArrayList<ValueSetIdentifier>();
    private ValueSetIdentifier defaultValueSetIdentifier;

    public ValueSetIdentifierLord(Modifiable modifiable, LanguageInfo languageInfo) {
        defaultValueSetIdentifier = new ValueSetIdentifierInstance(languageInfo.getText("default-value-set-name"), languageInfo.getLocale(), false);
        valueSetIdentifiers.add(defaultValueSetIdentifier);
    }

    public ValueSetIdentifier getDefaultValueSetIdentifier() {
        return defaultValueSetIdentifier;
    }

    /** @return the value set of the name, or null for none. */
    public ValueSetIdentifier getValueSetIdentifier(String name) {
        for (ValueSetIdentifier valueSetIdentifier : valueSetIdentifiers) {
            if (valueSetIdentifier.getName().equals(name))
                return valueSetIdentifier;
        }
        return null;
    }

    /**
     * @return the value sets in the order they were made, as a read-only view.
     */
    public List<ValueSetIdentifier> getValueSetIdentifiers() {
        return Collections.unmodifiableList(valueSetIdentifiers);
    }

    /**
     * Makes a new value set. A new default one takes the place of the old default, which stays as
     * an ordinary value set.
     */
    public ValueSetIdentifier createValueSet(String name, boolean isDefault, Modifiable modifiable, Locale locale, boolean isMetric) {
        ValueSetIdentifier valueSetIdentifier = new ValueSetIdentifierInstance(name, locale, isMetric);
        valueSetIdentifiers.add(valueSetIdentifier);
        if (isDefault) {
            defaultValueSetIdentifier = valueSetIdentifier;
        }
        modifiable.setModified(true, VALUE_SET_CHANGE);
        return valueSetIdentifier;
    }

    /**
     * Removes a value set. The default value set is never removed.
     */
    public void remove(ValueSetIdentifier valueSetIdentifier, Modifiable modifiable) {
        if (valueSetIdentifier == defaultValueSetIdentifier) {
            return;
        }
        if (valueSetIdentifiers.remove(valueSetIdentifier)) {
            modifiable.setModified(true, VALUE_SET_CHANGE);
        }
    }

    /**
     * Removes every value set, the default one too, so that those of a file being read can take
     * their place; until one is made default again there is no default value set.
     */
    public void removeAllValueSets() {
        valueSetIdentifiers.clear();
        defaultValueSetIdentifier = null;
    }

    /**
     * Writes the source that makes this lord's value sets again in a test program, which starts
     * with its own default value set: the value sets after the first are made in order, the
     * default among them made default again.
     */
    public void generateTestSetupCode(String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock) {
        for (int i = 1; i < valueSetIdentifiers.size(); i++) {
            ValueSetIdentifier valueSetIdentifier = valueSetIdentifiers.get(i);
            String variableName = "valueSet";
            int index = interaction.getVariableIndex(variableName);
            interaction.incrementVariableIndex(variableName);
            interaction.addString(MessageFormat.format(VALUE_SET_FORMAT, interaction.getLineIndentionString(), variableName, Integer.toString(index),
                    TestGeneratorService.escapePropertyString(valueSetIdentifier.getName(), interaction.getLineIndentionString()),
                    Boolean.toString(valueSetIdentifier.isDefault()), testFoundationName,
                    valueSetIdentifier.getLocale().toLanguageTag(), Boolean.toString(valueSetIdentifier.isMetric())));
        }
    }

    /**
     * One value set: a name, a description, the locale its texts are in and whether its units are
     * metric.
     */
    private class ValueSetIdentifierInstance implements ValueSetIdentifier {
        private String name;
        private String description = "";
        private Locale locale;
        private LanguageInfo languageInfo;
        private boolean metric;

        private ValueSetIdentifierInstance(String name, Locale locale, boolean metric) {
            this.name = name;
            this.metric = metric;
            setLocale(locale);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public boolean isDefault() {
            return this == defaultValueSetIdentifier;
        }

        public LanguageInfo getLanguageInfo() {
            return languageInfo;
        }

        public void setLocale(Locale locale) {
            this.locale = locale;
            languageInfo = new LanguageInfo(locale);
        }

        public Locale getLocale() {
            return locale;
        }

        public boolean isMetric() {
            return metric;
        }

        public void setMetric(boolean metric) {
            this.metric = metric;
        }

        public String toString() {
            return name;
        }
    }
}
