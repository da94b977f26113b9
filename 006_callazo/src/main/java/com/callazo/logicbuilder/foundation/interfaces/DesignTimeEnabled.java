package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Tells whether editing is at design time (building a control program) or at run time.
 */
public interface DesignTimeEnabled {

    boolean isDesignTime();
}
