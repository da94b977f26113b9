package com.callazo.green.report.engine;

import com.callazo.green.common.CJException;

/**
 * A report query that cannot be understood: an unknown element or field, a missing attribute or a
 * value of the wrong form. A CJException, as the web UI's report context (which runs queries
 * among other CJException-throwing steps) tells it apart from the others.
 */
public class MalformedQueryException extends CJException {
    public MalformedQueryException(String message) {
        super(message);
    }

    public MalformedQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
