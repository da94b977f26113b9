package com.callazo.green.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A value that tells its observers when it changes. Its text (toString) is the value's text,
 * "" for none.
 */
public class CJObservableValue {
    private final List<CJObserver> observers = new CopyOnWriteArrayList<CJObserver>();
    private volatile Object value;

    public CJObservableValue() {
    }

    public CJObservableValue(Object value) {
        this.value = value;
    }

    public void addObserver(CJObserver observer) {
        if (!observers.contains(observer))
            observers.add(observer);
    }

    public void removeObserver(CJObserver observer) {
        observers.remove(observer);
    }

    public Object getValue() {
        return value;
    }

    /** Sets the value; the observers are told when it differs from the one before. */
    public void setValue(Object newValue) {
        Object old = value;
        value = newValue;
        if (old == null ? newValue != null : !old.equals(newValue)) {
            for (CJObserver observer : observers)
                observer.cjObservableValueChanged(this);
        }
    }

    @Override
    public String toString() {
        Object v = value;
        return v == null ? "" : v.toString();
    }
}
