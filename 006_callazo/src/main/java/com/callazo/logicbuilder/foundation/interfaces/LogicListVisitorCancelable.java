package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Visits the items of a logic list until it says to stop.
 */
public interface LogicListVisitorCancelable extends LogicListVisitor {

    /**
     * @return false to stop the visit.
     */
    boolean keepVisiting();
}
