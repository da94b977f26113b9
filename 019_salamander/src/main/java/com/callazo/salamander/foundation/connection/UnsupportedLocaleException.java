/*
 * Message-only SalException subtype, with no cause or extra context.
 */
package com.callazo.salamander.foundation.connection;

public class UnsupportedLocaleException extends SalException {

    public UnsupportedLocaleException(String string) {
        super(string);
    }

}
