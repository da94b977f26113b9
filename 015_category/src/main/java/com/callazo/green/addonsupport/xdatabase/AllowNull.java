package com.callazo.green.addonsupport.xdatabase;

/**
 * Whether a column may hold SQL NULL.
 */
public enum AllowNull {
    TRUE,
    FALSE
}
