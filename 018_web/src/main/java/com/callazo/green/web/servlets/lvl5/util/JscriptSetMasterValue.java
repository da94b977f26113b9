package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.common.CJIO;

/**
 * Sets the value of a page's primitive (by id) as the core gave it; the primitive's controls
 * show it.
 */
public class JscriptSetMasterValue extends JscriptSimple {

    public JscriptSetMasterValue(String id, String value) {
        super("Pb.find(\"" + CJIO.js(id) + "\").setMasterValue("
                + (value == null ? "null" : "\"" + CJIO.js(value) + "\"") + ");");
    }
}
