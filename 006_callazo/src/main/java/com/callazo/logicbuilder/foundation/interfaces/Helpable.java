package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Something that has a help topic.
 */
public interface Helpable {
}
