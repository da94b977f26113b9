package com.callazo.green.web.coreaccess.primitive;

/**
 * A page's request for an action on its browser session (ACTION_REQUEST): the action by name.
 */
public interface SessionRequest extends ParameterRequest {

    /**
     * @return the name of the action (the "action" value), or null
     */
    String getAction();
}
