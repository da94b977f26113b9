package com.callazo.green.web.coreaccess.primitive;

/**
 * A page's request for the changes of its primitives since the last update.
 */
public interface UpdateRequest extends ParameterRequest {

    /**
     * @return whether the page asks for the first update (before it, no changes are sent)
     */
    boolean doesFirstUpdate();

    /**
     * @return whether the values are read from the field (the devices) rather than only the page's own
     */
    boolean doesGetValuesFromField();

    boolean doesUpdateDeferredValues();

    /**
     * @return whether the page times the update
     */
    boolean doesShowPerformance();

    /**
     * @return the page's function to call when the update is done, or null
     */
    String getAfterUpdateCallback();
}
