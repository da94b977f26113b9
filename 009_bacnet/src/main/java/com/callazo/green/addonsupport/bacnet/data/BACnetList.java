package com.callazo.green.addonsupport.bacnet.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A BACnetLIST: a sequence of values of one type.
 * It is an unmodifiable list of its values.
 */
public class BACnetList<P extends BACnetAny> extends AbstractList<P> implements BACnetAny {
    private final List<P> values;

    public BACnetList(Collection<? extends P> values) {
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
        return "BACnetList" + values;
    }
}
