package com.callazo.green.web.data;

import java.util.HashMap;
import java.util.Map;

/**
 * An entry that is not read from core nodes (an event record, a discovery task, ...): an id, a
 * path and the attribute values set on it, kept by attribute.
 */
public class GenericDataEntry implements DataEntry {

    private final Object id;
    private final String path;
    private final DataAccessLayer dataAccess;
    private final Map<DataAttribute, Object> values = new HashMap<DataAttribute, Object>();

    /**
     * @param dataAccess the layer the entry belongs to; null for an entry of no layer
     */
    public GenericDataEntry(Object id, String path, DataAccessLayer dataAccess) {
        this.id = id;
        this.path = path;
        this.dataAccess = dataAccess;
    }

    @Override
    public DataAccessLayer getDataAccessLayer() {
        return dataAccess;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * @return the value set for the attribute; null when none was set
     */
    @Override
    public Object getAttribute(DataAttribute attribute) {
        synchronized (values) {
            return values.get(attribute);
        }
    }

    @Override
    public boolean hasAttribute(DataAttribute attribute) {
        synchronized (values) {
            return values.containsKey(attribute);
        }
    }

    @Override
    public void setAttribute(DataAttribute attribute, Object value) {
        synchronized (values) {
            values.put(attribute, value);
        }
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public DataEntry getVirtualEntry() {
        return null;
    }
}
