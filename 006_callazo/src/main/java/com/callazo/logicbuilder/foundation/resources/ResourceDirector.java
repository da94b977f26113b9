package com.callazo.logicbuilder.foundation.resources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives the resources (images, texts) of a control program; each program has one. A resource is
 * kept by name, with its bytes, the name of the file it came from and its kind, and travels with
 * the program's file.
 */
public class ResourceDirector {
    private final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();

    /** Adds a file resource named after itself, or replaces the one of the same name. */
    public synchronized void addResource(String name, byte[] data) {
        resources.put(name, new Resource(name, data, name, ResourceTypeConstants.FILE));
    }

    /**
     * Adds a resource of the kind.
     *
     * @param replaceExisting whether a resource of the same name may be replaced; when not, one
     *                        there already is refused
     */
    public synchronized void addResource(String name, byte[] data, String originalFileName, boolean replaceExisting, int resourceType) {
        if (!replaceExisting && resources.containsKey(name))
            throw new IllegalArgumentException("The program has a resource " + name + " already");
        resources.put(name, new Resource(name, data, originalFileName, resourceType));
    }

    /** @return a copy of the resource's bytes, or null when the program has none of that name. */
    public synchronized byte[] getResource(String name) {
        Resource resource = resources.get(name);
        return resource == null ? null : resource.getBuffer();
    }

    /** @return the resource of that name, or null. */
    public synchronized Resource getResourceInfo(String name) {
        return resources.get(name);
    }

    /** @return the names of the resources, in the order they were added. */
    public synchronized List<String> getResourceNames() {
        return new ArrayList<String>(resources.keySet());
    }

    /** @return the resources of the kind, in the order they were added. */
    public synchronized List<Resource> getResourcesWithResourceType(int resourceType) {
        List<Resource> found = new ArrayList<Resource>();
        for (Resource resource : resources.values()) {
            if (resource.getResourceType() == resourceType)
                found.add(resource);
        }
        return found;
    }

    public synchronized void removeResource(Resource resource) {
        resources.remove(resource.getName());
    }
}
