package com.callazo.green.web.coreaccess.valuebinders;

/**
 * Marks a set definition binder whose choices do not come from a core node: its set definition is
 * registered under its expression without evaluating it.
 */
public interface NoCoreNodeSetDefinitionValueBinder {
}
