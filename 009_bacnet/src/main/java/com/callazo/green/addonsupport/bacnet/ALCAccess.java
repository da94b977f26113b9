package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.privatetransfer.PrivateTransferHandler;

import org.jetbrains.annotations.Nullable;

/**
 * BACnet access with the vendor extensions: devices made from known addresses and private
 * transfers.
 */
public interface ALCAccess extends BACnetAccess {
    /** A device at the given address, without asking the network. */
    BACnetDevice createDevice(int id, int net, MACAddress mac);

    /** The device if its address binding is already known, else null. */
    @Nullable
    BACnetDevice findKnownDevice(int devId);

    PrivateTransferHandler getPrivateTransferHandler();
}
