package com.callazo.green.extensionsupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The providers the extensions give for one extension point (see ExtensionManager.getProviderList),
 * in the order the extensions were found.
 */
public class ExtensionProviderList<T> implements Iterable<T> {
    private final List<T> providers = new ArrayList<T>();

    void add(T provider) {
        providers.add(provider);
    }

    public boolean isEmpty() {
        return providers.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(providers).iterator();
    }
}
