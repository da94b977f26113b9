package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Something that can describe its inner state for debugging.
 */
public interface Debuggable {
}
