package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.common.CJIO;

/**
 * Marks a page's primitive (by id) as holding an invalid value, or clears the mark.
 */
public class JscriptMarkInvalidFlag extends JscriptSimple {

    public JscriptMarkInvalidFlag(String id, boolean invalid) {
        super("Pb.find(\"" + CJIO.js(id) + "\").markInvalid(" + invalid + ");");
    }
}
