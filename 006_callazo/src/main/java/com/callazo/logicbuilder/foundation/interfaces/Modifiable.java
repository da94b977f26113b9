package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Something (such as a control program) that knows whether it has unsaved changes.
 */
public interface Modifiable {

    /**
     * @param modified   true when there are now unsaved changes, false when they were saved.
     * @param changeType what kind of change it was (for example 4 for a value set change).
     */
    void setModified(boolean modified, int changeType);

    boolean isModified();

    /**
     * @return the change type given with the last change.
     */
    int getModifiedType();
}
