package com.callazo.green.core.data;

/**
 * A BACnet network: a network node (see CoreNetwork) whose MEDIA_TYPE is not CMnet.
 */
public class CoreBACnetNetwork extends CoreNetwork {
    CoreBACnetNetwork(CoreDataSession session, String path) {
        super(session, path);
    }
}
