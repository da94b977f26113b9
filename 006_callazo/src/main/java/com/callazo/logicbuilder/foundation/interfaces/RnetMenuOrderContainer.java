package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Keeps the order of the Rnet menu entries of a control program.
 */
public interface RnetMenuOrderContainer {
}
