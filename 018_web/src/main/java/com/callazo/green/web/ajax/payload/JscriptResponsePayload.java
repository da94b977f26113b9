package com.callazo.green.web.ajax.payload;

/**
 * A registrant's reply of script (a list of script statements) that the page runs.
 */
public class JscriptResponsePayload extends CdataElementResponse {

    public JscriptResponsePayload(String script) {
        super(script);
    }
}
