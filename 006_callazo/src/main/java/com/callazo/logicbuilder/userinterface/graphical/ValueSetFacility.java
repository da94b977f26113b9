package com.callazo.logicbuilder.userinterface.graphical;

/**
 * The menu of the value sets (the languages a program's values are kept in) of the program shown.
 */
public interface ValueSetFacility {
}
