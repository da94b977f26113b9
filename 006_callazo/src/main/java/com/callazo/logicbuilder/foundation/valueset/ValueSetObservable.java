package com.callazo.logicbuilder.foundation.valueset;

import com.callazo.logicbuilder.foundation.interfaces.ValueSetObserver;

/**
 * What tells value set observers of changes to the value sets.
 */
public interface ValueSetObservable {

    /**
     * @param inEventQueue true to tell the observer on the AWT event thread
     */
    void addValueSetObserver(ValueSetObserver valueSetObserver, boolean inEventQueue);
}
