/*
 * Equipment-level failure with only a message and optional cause, no extra context.
 */
package com.callazo.salamander.foundation.connection;

public class SalEquipmentException extends SalException {
    public SalEquipmentException(String s) {
        super(s);
    }

    public SalEquipmentException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
