package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueException;

/**
 * Turns a value as the core keeps it into the text a control shows, and what a user entered back.
 */
public interface ValueFormatter {

    String toDisplayString(String coreValue);

    String fromDisplayString(String displayValue) throws CJDataValueException;
}
