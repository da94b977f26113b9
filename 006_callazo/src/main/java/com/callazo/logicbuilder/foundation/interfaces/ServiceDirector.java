package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Gives the editing services of the foundation.
 */
public interface ServiceDirector {

    /**
     * @return the foundation's service of that class.
     */
    <T> T getService(Class<T> serviceClass);
}
