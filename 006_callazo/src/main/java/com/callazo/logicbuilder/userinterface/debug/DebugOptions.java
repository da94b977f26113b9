package com.callazo.logicbuilder.userinterface.debug;

/**
 * The options of the logic builder's debugging aids.
 */
public interface DebugOptions {
}
