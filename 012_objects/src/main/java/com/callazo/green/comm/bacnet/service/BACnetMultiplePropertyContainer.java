package com.callazo.green.comm.bacnet.service;

import java.util.List;

/**
 * Several properties of one object, read in one ReadPropertyMultiple request. After the read the
 * first container of the request carries the whole answer.
 */
public class BACnetMultiplePropertyContainer extends BACnetContainer {
    /** One property to read: id, array index (-1 for none), priority (unused by reads). */
    public static class PropertyData {
        public final int propid;
        public final int index;
        private final int priority;

        public PropertyData(int propid, int index, int priority) {
            this.propid = propid;
            this.index = index;
            this.priority = priority;
        }

        public int getPropid() {
            return propid;
        }

        public int getIndex() {
            return index;
        }

        public int getPriority() {
            return priority;
        }
    }

    private final List<PropertyData> properties;

    public BACnetMultiplePropertyContainer(String devid, String objid, List<PropertyData> properties) {
        super(devid, objid);
        this.properties = properties;
    }

    public List<PropertyData> getProperties() {
        return properties;
    }
}
