package com.callazo.green.core.data;

import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.ArrayList;
import java.util.List;

/**
 * A network node of the network tree: a node with a BACnet network number (NETWORK_NUMBER).
 */
public class CoreNetwork extends CoreNode {
    static final String NETWORK_TREE = "/trees/network";

    CoreNetwork(CoreDataSession session, String path) {
        super(session, path);
    }

    /**
     * The network tree's root when it has a network number (the start makes it the server's
     * network), then the networks directly below it and below its sites, in path order.
     */
    public static List<CoreNetwork> findTopLevelNetworks(CoreDataSession session) {
        List<CoreNetwork> networks = new ArrayList<CoreNetwork>();
        CoreNetwork root = new CoreNetwork(session, NETWORK_TREE);
        if (root.getNetworkNumber() >= 0)
            networks.add(root);
        for (String child : CoreDatabaseServer.getChildPaths(NETWORK_TREE)) {
            if (child.charAt(child.lastIndexOf('/') + 1) == '~')
                continue;
            CoreNetwork network = new CoreNetwork(session, child);
            if (network.getIntAttribute(NETWORK_NUMBER) >= 0)
                networks.add(network);
            else if (root.nodeAt(child) instanceof CoreSiteNode)
                for (CoreNode siteChild : root.nodeAt(child).getChildren())
                    if (siteChild instanceof CoreNetwork && ((CoreNetwork) siteChild).getNetworkNumber() >= 0)
                        networks.add((CoreNetwork) siteChild);
        }
        return networks;
    }

    /** The network's number (NETWORK_NUMBER); -1 when it has none. */
    public int getNetworkNumber() {
        return getIntAttribute(NETWORK_NUMBER);
    }

    /** The network's medium, from its MEDIA_TYPE attribute (a MediaType name); UNKNOWN when unset. */
    public com.callazo.green.common.comm.MediaType getMediaType() {
        return com.callazo.green.common.comm.MediaType.fromString(getAttribute(MEDIA_TYPE));
    }

    public void setNetworkNumber(int networkNumber) {
        setIntAttribute(NETWORK_NUMBER, networkNumber);
    }

    /** Whether no network of the node type has the number. */
    public static boolean isUniqueNetworkNumber(CoreDataSession session, short nodeType, int networkNumber) {
        CoreNode root = session.getRoot();
        for (String nodePath : CoreDatabaseServer.getNodesWithChild("~" + NETWORK_NUMBER.getKey()).keySet()) {
            CoreNode node = root.nodeAt(nodePath);
            if (node instanceof CoreNetwork && node.getNodeType() == nodeType && ((CoreNetwork) node).getNetworkNumber() == networkNumber)
                return false;
        }
        return true;
    }

    /** Whether no device of the network but the given one has the MAC address. */
    public boolean isUniqueMacAddress(String macAddress, CoreHWDevice device) {
        for (CoreNode child : getChildren()) {
            if (child instanceof CoreHWDevice && !child.equals(device) && child.getAttribute(MAC_ADDRESS, "").trim().equalsIgnoreCase(macAddress.trim()))
                return false;
        }
        return true;
    }
}
