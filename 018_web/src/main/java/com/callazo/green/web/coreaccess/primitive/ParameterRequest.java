package com.callazo.green.web.coreaccess.primitive;

import java.util.Enumeration;

/**
 * The named values of a request from a page (the ids of its primitives and the request's own
 * settings).
 */
public interface ParameterRequest {

    /**
     * @return the value of that name, or null
     */
    String getParameter(String name);

    /**
     * @return the value of that name as the user entered it (in the user's language), or null
     */
    String getInternationalParameter(String name);

    Enumeration<String> getParameterNames();
}
