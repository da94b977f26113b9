package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Gives the editing services of the foundation.
 */
public interface ServiceDirector {
}
