package com.callazo.green.web.jsp.controls;

/**
 * The microblock a desktop page shows the properties of (kept in the request as
 * "cjMBPropertyPage"): its controls' primitives are relative to it.
 */
public class MicroBlockContext {

    private final String microBlockName;

    public MicroBlockContext(String microBlockName) {
        this.microBlockName = microBlockName;
    }

    public String getMicroBlockName() {
        return microBlockName;
    }
}
