package com.callazo.opentools.publicapi.modelnumber;

/**
 * What running a model-number parse file gave. Only a valid result counts as a match.
 */
public interface ParseResults {
    boolean isValid();
}
