/*
 * Exception for failures in SAL connections that adds the connection type to the library and
 * preferences context kept by SalException. The two short constructors leave all three context
 * values null, and the longer ones set all of them.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.salamander.foundation.types.Sal;

public class SalConnectionException extends SalException {
    private SalConnection.Type connectionType;

    public SalConnectionException(String s) {
        super(s);
    }

    public SalConnectionException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public SalConnectionException(String s, Sal sal, SalConnection.Type connectionType, SalPreferences salPreferences) {
        super(s);
        this.sal = sal;
        this.connectionType = connectionType;
        this.salPreferences = salPreferences;
    }

    public SalConnectionException(String s, Throwable throwable, Sal sal, SalConnection.Type connectionType, SalPreferences salPreferences) {
        super(s, throwable);
        this.sal = sal;
        this.connectionType = connectionType;
        this.salPreferences = salPreferences;
    }

    public SalConnection.Type getConnectionType() {
        return connectionType;
    }
}
