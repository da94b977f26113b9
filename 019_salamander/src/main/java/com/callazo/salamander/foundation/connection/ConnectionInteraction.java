package com.callazo.salamander.foundation.connection;

/**
 * Lets the code that works on a library connection tell the user something.
 */
public interface ConnectionInteraction {

    public void displayMessage(String message);
}
