/*
 * Base checked exception of these SAL classes, optionally carrying the library and preferences
 * involved; both stay null unless the three-argument constructor or a subclass sets them.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.salamander.foundation.types.Sal;

public class SalException extends Exception {

    /**
     * Protected so subclasses such as SalConnectionException can fill these after calling a
     * message-only super constructor.
     */
    protected Sal sal;
    protected SalPreferences salPreferences;

    public SalException(String string) {
        super(string);
    }

    public SalException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public SalException(String string, Sal sal, SalPreferences salPreferences) {
        super(string);
        this.sal = sal;
        this.salPreferences = salPreferences;
    }

    public Sal getSal() {
        return sal;
    }

    public SalPreferences getSalPreferences() {
        return salPreferences;
    }

}
