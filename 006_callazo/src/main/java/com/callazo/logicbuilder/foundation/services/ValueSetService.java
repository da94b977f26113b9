package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.valueset.ValueSetObservable;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

/**
 * The service that tells the rest of the program about changes to the value sets.
 */
public interface ValueSetService extends ValueSetObservable {

    /**
     * Called once after value sets were added, removed or changed in the lord.
     */
    void notifyAvailableValueSetsChanged(ValueSetIdentifierLord valueSetIdentifierLord);

    /** @return an editor of the lord's value sets; its changes reach the lord on save(). */
    default ValueSetEditor createValueSetEditor(ValueSetIdentifierLord valueSetIdentifierLord, com.callazo.logicbuilder.foundation.interfaces.Modifiable modifiable, LanguageInfo languageInfo) {
        return new ValueSetEditor(valueSetIdentifierLord, modifiable, this, languageInfo);
    }

    /**
     * Makes the program's default value set metric or English, and tells of the change.
     */
    default void setMetricForDefaultValueSet(ControlProgram controlProgram, boolean metric, LanguageInfo languageInfo) {
        ValueSetIdentifierLord valueSetLord = controlProgram.getValueSetLord();
        if (valueSetLord.getDefaultValueSetIdentifier().isMetric() == metric)
            return;
        valueSetLord.getDefaultValueSetIdentifier().setMetric(metric);
        notifyAvailableValueSetsChanged(valueSetLord);
    }
}
