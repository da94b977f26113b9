/*
 * Keeps a ValueFormatter for a WAP control and uses it to convert display values back into core
 * values; generateUpdateCode writes no update code.
 */
package com.callazo.green.web.jsp.wap;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ValueFormatter;
import com.callazo.green.web.coreaccess.formatters.ListFormatter;
import com.callazo.green.web.jsp.controls.AbstractUpdater;

import java.io.Writer;

public class WapUpdater extends AbstractUpdater {
	ValueFormatter formatter;

    public WapUpdater()
    {
    }

    public WapUpdater(ValueFormatter formatter)
    {
        this.formatter = formatter;
    }

    public void generateUpdateCode(Association assoc, Writer writer) throws CJDataValueException {
	}

	/**
	 * Throws CJDataValueException when no formatter is set. A value for a ListFormatter is
	 * returned unchanged, and any other formatter converts it with fromDisplayString.
	 */
	public String formatValueForCore(String value) throws CJDataValueException
	{
        if (formatter == null)
        {
            throw new CJDataValueException("Updater does not have formatter assigned");
        } else
        {
            if(!(formatter instanceof ListFormatter))
                return formatter.fromDisplayString(value);
            else
                return value;
        }
    }

    public ValueFormatter getFormatter() {
		return formatter;
	}

	public void setFormatter(ValueFormatter formatter) {
		this.formatter = formatter;
	}
}
