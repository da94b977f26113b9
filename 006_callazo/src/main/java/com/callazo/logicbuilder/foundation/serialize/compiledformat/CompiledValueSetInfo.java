package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The value sets of a program as the compiled program names them: the default one, whose values
 * are written in full, and the others, written as what they override. A value set's reference
 * name is its name in lower case with each character other than a letter, digit or '_' made '_';
 * a name taken already gets a number.
 */
public class CompiledValueSetInfo {
    private final ValueSetReferenceNameInfo defaultValueSetInfo;
    private final List<ValueSetReferenceNameInfo> valueSetInfos = new ArrayList<ValueSetReferenceNameInfo>();

    public CompiledValueSetInfo(ValueSetIdentifierLord valueSetIdentifierLord) {
        Set<String> taken = new HashSet<String>();
        ValueSetIdentifier defaultValueSet = valueSetIdentifierLord.getDefaultValueSetIdentifier();
        defaultValueSetInfo = new ValueSetReferenceNameInfo(referenceName(defaultValueSet, taken), defaultValueSet);
        for (ValueSetIdentifier valueSet : valueSetIdentifierLord.getValueSetIdentifiers()) {
            if (valueSet != defaultValueSet)
                valueSetInfos.add(new ValueSetReferenceNameInfo(referenceName(valueSet, taken), valueSet));
        }
    }

    public ValueSetReferenceNameInfo getDefaultValueSetReferenceNameInfo() {
        return defaultValueSetInfo;
    }

    /** @return the value sets other than the default one, in the program's order. */
    public List<ValueSetReferenceNameInfo> getValueSetReferenceNameInfo() {
        return valueSetInfos;
    }

    private static String referenceName(ValueSetIdentifier valueSet, Set<String> taken) {
        String base = String.valueOf(valueSet.getName()).toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_]", "_");
        String name = base;
        for (int number = 2; !taken.add(name); number++)
            name = base + number;
        return name;
    }
}
