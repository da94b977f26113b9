package com.callazo.salamander.foundation.types;

/**
 * Names used in project (PDD) documents.
 */
public interface PDDConstants {
}
