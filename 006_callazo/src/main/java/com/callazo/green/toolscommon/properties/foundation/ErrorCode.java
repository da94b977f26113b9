package com.callazo.green.toolscommon.properties.foundation;

/**
 * What kind of error an editor reports, for callers that act on the kind rather than the message
 * (an editor's errors are usually an enum implementing this).
 */
public interface ErrorCode {
}
