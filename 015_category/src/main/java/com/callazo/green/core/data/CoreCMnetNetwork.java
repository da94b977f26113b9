package com.callazo.green.core.data;

/**
 * A CMnet network: a network node (see CoreNetwork) whose MEDIA_TYPE is CMNET.
 */
public class CoreCMnetNetwork extends CoreNetwork {
    CoreCMnetNetwork(CoreDataSession session, String path) {
        super(session, path);
    }
}
