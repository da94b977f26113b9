package com.callazo.logicbuilder.foundation.resources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives the resources (images, texts) of a control program; each program has one. A resource is
 * kept by name, with its bytes, and travels with the program's file.
 */
public class ResourceDirector {
    private final Map<String, byte[]> resources = new LinkedHashMap<String, byte[]>();

    /** Adds a resource, or replaces the one of the same name. */
    public synchronized void addResource(String name, byte[] data) {
        resources.put(name, data.clone());
    }

    /** @return a copy of the resource's bytes, or null when the program has none of that name. */
    public synchronized byte[] getResource(String name) {
        byte[] data = resources.get(name);
        return data == null ? null : data.clone();
    }

    /** @return the names of the resources, in the order they were added. */
    public synchronized List<String> getResourceNames() {
        return new ArrayList<String>(resources.keySet());
    }
}
