package com.callazo.green.comm.bacnet.service;

import java.util.ArrayList;
import java.util.List;

/**
 * One object and the property values to write to it in a WritePropertyMultiple request.
 */
public class BACnetObjectPropertyContainer extends BACnetContainer {
    private final List<BACnetPropertyContainer> valuePairs = new ArrayList<>();

    public BACnetObjectPropertyContainer(String devid, String objid) {
        super(devid, objid);
    }

    public void addValuePair(BACnetPropertyContainer pc) {
        valuePairs.add(pc);
    }

    public List<BACnetPropertyContainer> getValuePairs() {
        return valuePairs;
    }
}
