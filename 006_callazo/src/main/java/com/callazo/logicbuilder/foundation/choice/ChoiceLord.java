package com.callazo.logicbuilder.foundation.choice;

/**
 * Keeps the choice lists (named sets of allowed values) that enumerated properties draw from.
 */
public interface ChoiceLord {
}
