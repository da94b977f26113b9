package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.web.coreaccess.ValueFormatter;

/**
 * The updater of a droplist: the value is shown as its choice's text (its formatter, usually a
 * ListFormatter of the set definition).
 */
public class DroplistUpdater extends ScriptableUpdater {

    private final ValueFormatter formatter;

    public DroplistUpdater(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public ValueFormatter getFormatter() {
        return formatter;
    }

    @Override
    protected String displayValue(String coreValue) throws CJDataValueException {
        return formatter == null ? coreValue : formatter.toDisplayString(coreValue);
    }

    @Override
    public String formatValueForCore(String value) throws CJDataValueException {
        return formatter == null ? value : formatter.fromDisplayString(value);
    }
}
