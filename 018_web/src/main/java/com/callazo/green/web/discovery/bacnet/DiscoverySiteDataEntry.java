package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.core.data.CoreSiteNode;

/** A site in the discovery tree: it adds IsSite (true) to the attributes of a tree node. */
public class DiscoverySiteDataEntry extends DiscoveryTreeNodeDataEntry {

    public DiscoverySiteDataEntry(CoreSiteNode node, BacnetDiscoveryDataAccessLayer dataAccess) {
        super(node, dataAccess, "site");
    }

    @Override
    protected Object getKindAttribute(DiscoveryDataAttribute attribute) {
        return attribute == DiscoveryDataAttribute.IsSite ? Boolean.TRUE : null;
    }
}
