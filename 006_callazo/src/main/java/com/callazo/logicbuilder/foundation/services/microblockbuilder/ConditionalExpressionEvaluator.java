package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the conditions of a definition's page (which pieces are shown) the values of a sample
 * microblock of the definition. The values read are kept until refresh, so one evaluation of
 * the page sees one set of values.
 */
public class ConditionalExpressionEvaluator implements Evaluator {
    private final Microblock sampleMicroblock;
    private final Map<String, String> values = new HashMap<String, String>();

    public ConditionalExpressionEvaluator(Microblock sampleMicroblock) {
        this.sampleMicroblock = sampleMicroblock;
    }

    public String evaluateTextValue(Path path, ValueSetIdentifier valueSetIdentifier) {
        String key = path.getPath() + "@" + path.getAttribute();
        if (!values.containsKey(key))
            values.put(key, sampleMicroblock.getPropertyValue(path, valueSetIdentifier));
        return values.get(key);
    }

    /** Forgets the values read, so the conditions are evaluated again from the sample's values. */
    public void refresh() {
        values.clear();
    }
}
