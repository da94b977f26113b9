package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

import java.io.IOException;
import java.io.Writer;

/**
 * The updater of a primitive a page declared in script (see JavaScriptCodeBuilder): a change
 * sends the primitive's new value to the page's primitive, whose controls show it. Only one
 * such updater of an association writes its update (see Association.generateUpdate).
 */
public class ScriptableUpdater extends AbstractUpdater {

    /**
     * @return the value as the page's controls show it (the core value unless a formatter is used)
     */
    protected String displayValue(String coreValue) throws CJDataValueException {
        return coreValue;
    }

    @Override
    public void generateUpdateCode(Association assoc, Writer writer) throws CJDataValueException {
        String value = assoc instanceof SingleValuedAssociation ? ((SingleValuedAssociation) assoc).getLastValue() : null;
        String shown = value == null ? null : displayValue(value);
        try {
            writer.write("\nwindow.updatePrimitive(\"" + CJIO.js(assoc.getId()) + "\", \"" + CJIO.js(getId()) + "\", "
                    + (shown == null ? "null" : "\"" + CJIO.js(shown) + "\"") + ");");
        } catch (IOException e) {
            throw new CJDataValueException("Could not write to the writer provided: " + e);
        }
    }

    /**
     * Values entered in a script control are sent as the core keeps them.
     */
    @Override
    public String formatValueForCore(String value) throws CJDataValueException {
        return value;
    }
}
