/*
 * Extends the basic BACnet access with three additions: building a device from given addressing,
 * turning an address binding the context already holds into a device, and getting a private
 * transfer handler.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.ALCAccess;
import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressImpl;
import com.callazo.green.addonsupport.bacnet.privatetransfer.PrivateTransferHandler;
import com.callazo.green.addonsupport.bacnet.privatetransfer.impl.PrivateTransferHandlerImpl;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;

import org.jetbrains.annotations.Nullable;

public class ALCAccessImpl extends BACnetAccessImpl implements ALCAccess
{
    public ALCAccessImpl(Context context)
    {
        super(context);
    }

    public BACnetDevice createDevice(int id, int net, MACAddress mac)
    {
        return new BACnetDeviceImpl(context, id, net, mac);
    }

    @Nullable
    @Override
    public BACnetDevice findKnownDevice(int devId)
    {
        // Returns null when the context has no binding for devId. Otherwise the device takes the
        // binding's network and MAC address.
        BACnetAddressBinding binding = context.getAddressBinding(devId, 0);
        if (binding != null) {
            assert devId == binding.getDevid();
            BACnetAddress addr = binding.getAddress();
            MACAddressImpl mac = MACAddressImpl.create(addr.getMacAddress());
            return new BACnetDeviceImpl(context, devId, addr.getNetwork(), mac);
        }
        return null;
    }

    @Override
    public PrivateTransferHandler getPrivateTransferHandler() {
        // A new handler is created on each call, and all of them share this access object's
        // context.
        return new PrivateTransferHandlerImpl(context);
    }
}
