package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;

/**
 * A network in the discovery tree: it adds IsNetwork (true), Network (its number) and MediaType to
 * the attributes of a tree node.
 */
public class DiscoveryNetworkDataEntry extends DiscoveryTreeNodeDataEntry {

    public DiscoveryNetworkDataEntry(CoreNetwork node, BacnetDiscoveryDataAccessLayer dataAccess) {
        super(node, dataAccess, "network");
    }

    @Override
    protected Object getKindAttribute(DiscoveryDataAttribute attribute) {
        switch (attribute) {
            case IsNetwork:
                return Boolean.TRUE;
            case Network:
                return getCoreNode().getAttribute(CoreNode.NETWORK_NUMBER);
            case MediaType:
                return getCoreNode().getAttribute(CoreNode.MEDIA_TYPE);
            default:
                return null;
        }
    }
}
