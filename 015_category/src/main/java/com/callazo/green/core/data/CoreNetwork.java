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

    /** The networks directly below the network tree's root, in path order. */
    public static List<CoreNetwork> findTopLevelNetworks(CoreDataSession session) {
        List<CoreNetwork> networks = new ArrayList<CoreNetwork>();
        for (String child : CoreDatabaseServer.getChildPaths(NETWORK_TREE)) {
            if (child.charAt(child.lastIndexOf('/') + 1) == '~')
                continue;
            CoreNetwork network = new CoreNetwork(session, child);
            if (network.getIntAttribute(NETWORK_NUMBER) >= 0)
                networks.add(network);
        }
        return networks;
    }
}
