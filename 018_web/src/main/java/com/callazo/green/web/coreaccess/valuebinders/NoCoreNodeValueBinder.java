package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.web.coreaccess.Association;

/**
 * A value binder whose values do not come from a core node: it sets up the association it is
 * registered with and is polled for changes.
 */
public interface NoCoreNodeValueBinder {

    void setupAssociation(Association assoc);

    /**
     * @param pollForUpdates whether to read the source anew to find out
     * @return whether the value changed since the association last read it
     */
    boolean hasChanged(Association assoc, boolean pollForUpdates);
}
