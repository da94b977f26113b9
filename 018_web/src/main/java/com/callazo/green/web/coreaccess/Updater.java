package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueException;

import java.io.Writer;

/**
 * A control of a page that shows an association's value: it writes the script that updates the
 * control in the browser when the value changes. The association gives it its id (see
 * Association.addUpdater).
 */
public interface Updater {

    String getId();

    void setId(String id);

    void generateUpdateCode(Association assoc, Writer writer) throws CJDataValueException;

    /**
     * @return the parameters the control was set up with, or null
     */
    String[] getParameterValues();

    void setParameterValues(String[] parameterValues);

    /**
     * @return the value a user entered in the control as the core keeps it
     */
    String formatValueForCore(String value) throws CJDataValueException;

    /**
     * @return the kind of control (as the page names it), or null
     */
    String getControlType();
}
