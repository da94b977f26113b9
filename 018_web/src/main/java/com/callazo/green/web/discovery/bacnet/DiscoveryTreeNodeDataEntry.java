package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

/**
 * A site or network in the discovery tree. Of the discovery attributes it has its name (DeviceName,
 * which can be changed), DisplayPath, CoreNode and those its kind adds; the others are null.
 */
public abstract class DiscoveryTreeNodeDataEntry implements DataEntry {

    private final CoreNode node;
    private final BacnetDiscoveryDataAccessLayer dataAccess;
    /** What the node is, as the refusal to change anything but its name says it. */
    private final String kind;

    protected DiscoveryTreeNodeDataEntry(CoreNode node, BacnetDiscoveryDataAccessLayer dataAccess, String kind) {
        this.node = node;
        this.dataAccess = dataAccess;
        this.kind = kind;
    }

    /** The value of a discovery attribute that only this kind of node has; null for the others. */
    protected abstract Object getKindAttribute(DiscoveryDataAttribute attribute);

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
            case DeviceName:
                return node.getDisplayName();
            case DisplayPath:
                return node.getDisplayPath();
            case CoreNode:
                return node;
            default:
                return getKindAttribute((DiscoveryDataAttribute) attribute.getValue());
        }
    }

    @Override
    public boolean hasAttribute(DataAttribute attribute) {
        return attribute.getValue() instanceof DiscoveryDataAttribute;
    }

    @Override
    public void setAttribute(DataAttribute attribute, Object value) throws CJException {
        if (attribute.getValue() != DiscoveryDataAttribute.DeviceName) {
            throw new CJException("Only the name of a " + kind + " can be changed here");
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
        return o != null && o.getClass() == getClass() && getId().equals(((DiscoveryTreeNodeDataEntry) o).getId());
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
