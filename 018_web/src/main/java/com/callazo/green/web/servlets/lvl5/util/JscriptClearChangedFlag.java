package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.common.CJIO;

/**
 * Tells a page that its primitive's value (by id) was written, so it is no longer a change to send.
 */
public class JscriptClearChangedFlag extends JscriptSimple {

    public JscriptClearChangedFlag(String id) {
        super("Pb.find(\"" + CJIO.js(id) + "\").clearChanged();");
    }
}
