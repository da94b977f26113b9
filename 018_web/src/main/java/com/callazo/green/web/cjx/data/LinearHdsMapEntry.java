package com.callazo.green.web.cjx.data;

/**
 * Ties a row or cell of a hierarchical dataset to what its data source shows in it; data sources
 * extend it with their own object.
 */
public class LinearHdsMapEntry {
    private final LinearMapEntryId mapEntryId;

    public LinearHdsMapEntry(LinearMapEntryId mapEntryId) {
        this.mapEntryId = mapEntryId;
    }

    public LinearMapEntryId getMapEntryId() {
        return mapEntryId;
    }

    @Override
    public String toString() {
        return String.valueOf(mapEntryId);
    }
}
