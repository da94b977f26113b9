package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.web.coreaccess.formatters.MinSecFormatter;

/**
 * The updater of a duration control: the value is shown as the duration's fields (its
 * MinSecFormatter).
 */
public class MinSecUpdater extends ScriptableUpdater {

    private MinSecFormatter formatter;

    public void setFormatter(MinSecFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    protected String displayValue(String coreValue) {
        return formatter == null ? coreValue : formatter.toDisplayString(coreValue);
    }

    @Override
    public String formatValueForCore(String value) throws CJDataValueException {
        return formatter == null ? value : formatter.fromDisplayString(value);
    }
}
