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
        return getSetDefUpdateCode(assoc, "window");
    }

    /**
     * @param window the script expression of the page's window the set definition is in
     * @return the script that gives the page's set definition its current value
     */
    public static String getSetDefUpdateCode(SetDefinitionAssociation assoc, String window) {
        String value = assoc.getLastValue();
        return "\n" + window + ".updateSetDefinition(\"" + CJIO.js(assoc.getId()) + "\", "
                + (value == null ? "null" : "\"" + CJIO.js(value) + "\"") + ");";
    }
}
