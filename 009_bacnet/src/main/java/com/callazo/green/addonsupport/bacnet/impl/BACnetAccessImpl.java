/*
 * Entry point for device lookups and for creating discoverers and configuration objects, all built
 * on the one Context given at construction. Each lookup starts an asynchronous binding result and
 * returns it right away. A lookup by name first resolves the name to an object identifier, then
 * chains into a lookup by that identifier's instance number.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetAccess;
import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.config.BACnetConfiguration;
import com.callazo.green.addonsupport.bacnet.config.impl.BACnetConfigurationImpl;
import com.callazo.green.addonsupport.bacnet.discovery.DeviceDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.NetworkDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.impl.DeviceDiscovererImpl;
import com.callazo.green.addonsupport.bacnet.discovery.impl.NetworkDiscovererImpl;
import com.callazo.green.addonsupport.bacnet.impl.result.DeviceBindingResult;
import com.callazo.green.addonsupport.bacnet.impl.result.ObjectBindingResult;

import org.jetbrains.annotations.NotNull;

/**
 *  Implementation for {@link BACnetAccess}.
 */
public class BACnetAccessImpl implements BACnetAccess
{
    protected final Context context;

    public BACnetAccessImpl(Context context)
    {
        this.context = context;
    }

    @NotNull
    @Override
    public ReadResult<BACnetDevice> lookupDevice(int deviceInstance)
    {
        // The result is returned already started, so callers only wait on it.
        DeviceBindingResult future = new DeviceBindingResult(context);
        future.startInstanceLookup(deviceInstance);
        return future;
    }

    @Override
    @NotNull
    public ReadResult<BACnetDevice> lookupDevice(int networkNumber, @NotNull MACAddress macAddress)
    {
        DeviceBindingResult future = new DeviceBindingResult(context);
        future.startMacLookup(networkNumber, macAddress);
        return future;
    }

    @Override
    @NotNull
    public ReadResult<BACnetDevice> lookupDevice(@NotNull String deviceName)
    {
        final DeviceBindingResult dbFuture = new DeviceBindingResult(context);
        // done is overridden so that, once the name lookup ends, its instance number starts the
        // device lookup on dbFuture.
        ObjectBindingResult obFuture = new ObjectBindingResult(context)
        {
            @Override
            public void done()
            {
                super.done();
                try
                {
                    // Any exception from get() or from starting the second lookup becomes
                    // dbFuture's exception, so the caller watches only one result.
                    dbFuture.startInstanceLookup(get().getInstance());
                } catch (Exception e)
                {
                    dbFuture.setException(e);
                }
            }
        };
        obFuture.start(-1, deviceName);
        // Returns the device result. The name result stays internal.
        return dbFuture;
    }

    @NotNull
    public NetworkDiscoverer createNetworkDiscoverer()
    {
        // Each call gives a new discoverer with its own listener state.
        return new NetworkDiscovererImpl(context);
    }

    @NotNull
    public DeviceDiscoverer createDeviceDiscoverer()
    {
        return new DeviceDiscovererImpl(context);
    }

    @Override
    @NotNull
    public BACnetConfiguration getConfiguration()
    {
        return new BACnetConfigurationImpl(context);
    }
}
