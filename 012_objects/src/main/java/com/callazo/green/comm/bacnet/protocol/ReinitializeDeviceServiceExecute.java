package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

/**
 * ReinitializeDevice (clause 16.4): [0] reinitialized state, [1] password (optional, not
 * checked by a local test device). The device carries the state out (see
 * {@link BACnetDeviceSpec#reinitialize(int)}); answered with a SimpleACK.
 */
public class ReinitializeDeviceServiceExecute implements IBACnetServiceExecutor {
    @Override
    public ASNBuffer execute(BACnetServer server, BACnetPacket request) throws CommException {
        ASNBuffer in = request.getAsnBuffer();
        int state = in.decodeEnumerated(0);
        if (in.isContext(1))
            in.decodeCharacterString(1);
        server.getDevice().reinitialize(state);
        return null;
    }
}
