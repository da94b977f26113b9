/*
 * Keeps the value set observers in an observable overlord and, when the available value sets
 * change, passes the new identifier lord to each of them.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.interfaces.ValueSetObserver;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

/**
 * The foundation's value set service: tells its observers of changes to the value sets.
 */
public class BasicValueSetService implements ValueSetService {
    private final ObservableOverlord observableOverlord = new ObservableOverlord();

    public void notifyAvailableValueSetsChanged(final ValueSetIdentifierLord valueSetIdentifierLord) {
        // Every observer gets the same lord; the cast holds because addValueSetObserver accepts
        // only ValueSetObservers.
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((ValueSetObserver) observer).availableValueSetsChanged(valueSetIdentifierLord);
            }
        });
    }

    public void addValueSetObserver(ValueSetObserver valueSetObserver, boolean inEventQueue) {
        // The overlord keeps the inEventQueue flag together with the observer.
        observableOverlord.addObserver(valueSetObserver, inEventQueue);
    }
}
