package com.callazo.green.web.cjx.data;

/**
 * The key of a LinearHdsMapEntry: the id of the dataset row or cell it maps.
 */
public class LinearMapEntryId {
    private final String id;

    public LinearMapEntryId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
