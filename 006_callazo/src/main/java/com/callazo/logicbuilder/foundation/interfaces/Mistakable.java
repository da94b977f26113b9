package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Something a validation mistake can point at.
 */
public interface Mistakable {
}
