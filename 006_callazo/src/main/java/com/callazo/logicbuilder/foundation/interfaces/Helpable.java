package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Something that has a help topic.
 */
public interface Helpable {

    /**
     * @return the id of the help topic, or null when there is none.
     */
    String getHelpID();

    void setHelpID(String helpID);
}
