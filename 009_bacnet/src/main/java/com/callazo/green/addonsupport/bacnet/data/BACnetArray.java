package com.callazo.green.addonsupport.bacnet.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A BACnetARRAY: an indexed sequence of values of one type (index 0 here is BACnet index 1).
 * It is an unmodifiable list of its values.
 */
public class BACnetArray<P extends BACnetAny> extends AbstractList<P> implements BACnetAny {
    private final List<P> values;

    public BACnetArray(Collection<? extends P> values) {
        this.values = new ArrayList<P>(values);
    }

    @Override
    public P get(int index) {
        return values.get(index);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String toString() {
        return "BACnetArray" + values;
    }
}
