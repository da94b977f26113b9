package com.callazo.green.core.data;

/**
 * A hardware device on a CMnet network (see CoreCMnetNetwork).
 */
public class CoreCMnetHWDevice extends CoreHWDevice {
    CoreCMnetHWDevice(CoreDataSession session, String path) {
        super(session, path);
    }
}
