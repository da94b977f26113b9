package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

/**
 * A network in the discovery tree. Of the discovery attributes it has IsNetwork (true), its name
 * (DeviceName, which can be changed), DisplayPath, Network (its number), MediaType and CoreNode; the others are null.
 */
public class DiscoveryNetworkDataEntry implements DataEntry {

    private final CoreNetwork node;
    private final BacnetDiscoveryDataAccessLayer dataAccess;

    public DiscoveryNetworkDataEntry(CoreNetwork node, BacnetDiscoveryDataAccessLayer dataAccess) {
        this.node = node;
        this.dataAccess = dataAccess;
    }

    @Override
    public DataAccessLayer getDataAccessLayer() {
        return dataAccess;
    }

    @Override
    public Object getId() {
        return node.getDbidObject();
    }

    @Override
    public String getPath() {
        return node.getPath();
    }

    @Override
    public Object getAttribute(DataAttribute attribute) {
        if (!(attribute.getValue() instanceof DiscoveryDataAttribute)) {
            return null;
        }
        switch ((DiscoveryDataAttribute) attribute.getValue()) {
            case IsNetwork:
                return Boolean.TRUE;
            case DeviceName:
                return node.getDisplayName();
            case DisplayPath:
                return node.getDisplayPath();
            case Network:
                return node.getAttribute(CoreNode.NETWORK_NUMBER);
            case MediaType:
                return node.getAttribute(CoreNode.MEDIA_TYPE);
            case CoreNode:
                return node;
            default:
                return null;
        }
    }

    @Override
    public boolean hasAttribute(DataAttribute attribute) {
        return attribute.getValue() instanceof DiscoveryDataAttribute;
    }

    @Override
    public void setAttribute(DataAttribute attribute, Object value) throws CJException {
        if (attribute.getValue() != DiscoveryDataAttribute.DeviceName) {
            throw new CJException("Only the name of a network can be changed here");
        }
        node.setDisplayName((String) value);
    }

    public CoreNode getCoreNode() {
        return node;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public DataEntry getVirtualEntry() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DiscoveryNetworkDataEntry && getId().equals(((DiscoveryNetworkDataEntry) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
