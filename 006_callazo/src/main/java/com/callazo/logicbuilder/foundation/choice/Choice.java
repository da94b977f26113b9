package com.callazo.logicbuilder.foundation.choice;

/**
 * One allowed value of a choice list: the value stored in a property and the language key of
 * the name shown for it.
 */
public interface Choice {
    String getResourceKey();

    String getValue();
}
