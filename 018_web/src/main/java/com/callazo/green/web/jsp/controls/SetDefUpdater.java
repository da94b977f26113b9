package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJIO;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

/**
 * The update of a set definition a page declared (see JavaScriptCodeBuilder.appendPrimitiveSetDefinition).
 */
public class SetDefUpdater {

    /**
     * @return the script that gives the page's set definition its current value
     */
    public static String getSetDefUpdateCode(SetDefinitionAssociation assoc) {
        String value = assoc.getLastValue();
        return "\nwindow.updateSetDefinition(\"" + CJIO.js(assoc.getId()) + "\", "
                + (value == null ? "null" : "\"" + CJIO.js(value) + "\"") + ");";
    }
}
