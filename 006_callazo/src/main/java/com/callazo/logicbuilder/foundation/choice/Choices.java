package com.callazo.logicbuilder.foundation.choice;

/**
 * A list of the values a property may take, with their names.
 */
public interface Choices {
}
