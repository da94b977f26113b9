package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Locale;

/**
 * A value set as the compiled program names it: its reference name, and the locale its texts
 * are written in.
 */
public class ValueSetReferenceNameInfo {
    private final String referenceName;
    private final ValueSetIdentifier valueSetIdentifier;

    public ValueSetReferenceNameInfo(String referenceName, ValueSetIdentifier valueSetIdentifier) {
        this.referenceName = referenceName;
        this.valueSetIdentifier = valueSetIdentifier;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public ValueSetIdentifier getValueSetIdentifier() {
        return valueSetIdentifier;
    }

    public Locale getLocale() {
        return valueSetIdentifier.getLocale();
    }
}
