/*
 * Turns one trace event (tracer, time, error flag, message, optional throwable) into a JavaScript
 * object literal for the web trace page; the constructor replaces a null tracer or message with an
 * empty string, and toJavascript escapes each string through CJIO.js inside single quotes.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.Date;

/**
 * One trace line as the web trace page gets it: a JavaScript object literal.
 */
public class TraceEntry {
    private final String source;
    private final Date time;
    private final boolean isError;
    private final String msg;
    private final String cause;

    public TraceEntry(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t) {
        this.source = traceFor == null ? "" : traceFor.getName();
        this.time = time;
        this.isError = isError;
        this.msg = msg == null ? "" : msg;
        // With no throwable the cause stays null, so toJavascript leaves out the cause key.
        this.cause = t == null ? null : CJIO.traceToString(t);
    }

    /** The entry as {time:..,source:'..',error:..,msg:'..'[,cause:'..']}. */
    public String toJavascript() {
        // The time is written as epoch milliseconds, so time must not be null.
        StringBuilder out = new StringBuilder("{time:").append(time.getTime());
        out.append(",source:'").append(CJIO.js(source)).append('\'');
        out.append(",error:").append(isError);
        out.append(",msg:'").append(CJIO.js(msg)).append('\'');
        if (cause != null)
            out.append(",cause:'").append(CJIO.js(cause)).append('\'');
        return out.append('}').toString();
    }
}
