/*
 * Finds BACnet devices by sending a Who-Is request and listening for the address bindings the
 * stack reports in reply. start checks the instance limits, removes any earlier listener,
 * registers a new application-layer listener and only then sends the Who-Is. The listener keeps
 * bindings on the requested network whose device instance is in range, and passes each device id
 * to the handler once per start. search puts start and stop around a sleep and returns what a
 * collecting handler gathered in that time.
 */
package com.callazo.green.addonsupport.bacnet.discovery.impl;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.discovery.DeviceDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.DeviceDiscoveryHandler;
import com.callazo.green.addonsupport.bacnet.impl.BACnetDeviceImpl;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressImpl;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link DeviceDiscoverer}.
 */
public class DeviceDiscovererImpl implements DeviceDiscoverer
{
    private final DiscoveryContext context;
    private final AtomicReference<StackListener> stackListener = new AtomicReference<>();

    public DeviceDiscovererImpl(Context context)
    {
        this.context = new DiscoveryContext(context);
    }

    DeviceDiscovererImpl(DiscoveryContext context)
    {
        this.context = context;
    }

    public void start(int networkNum, @NotNull final DeviceDiscoveryHandler handler)
    {
        start(networkNum, NO_LIMIT, NO_LIMIT, handler);
    }

    public void start(int networkNum, final int devIdLowLimit, final int devIdHighLimit, @NotNull final DeviceDiscoveryHandler handler) throws IllegalArgumentException
    {
        // Reversed limits are rejected first, e.g. low 10 with high 5 throws. Equal limits pass,
        // which is what lets a pair of NO_LIMIT values through.
        if (devIdHighLimit < devIdLowLimit)
            throw new IllegalArgumentException("devIdLowLimit (" + devIdLowLimit +
                ") must be less than or equal to devIdHighLimit (" + devIdHighLimit + ')');

        // NO_LIMIT must be used for both ends or for neither, because inRange treats the range as
        // unbounded only when both limits match it.
        if ((devIdLowLimit == NO_LIMIT || devIdHighLimit == NO_LIMIT) && devIdLowLimit != devIdHighLimit)
            throw new IllegalArgumentException("If either limit is NO_LIMIT (" +
                NO_LIMIT + "), then both must be NO_LIMIT." +
                " devIdLowLimit is " + devIdLowLimit + ", devIdHighLimit is " + devIdHighLimit);

        // A local network number is replaced by 0, and this value is used both to address the
        // Who-Is and to match the network of each incoming binding.
        final int useNetwork = context.isLocalNetwork(networkNum) ? 0 : networkNum;
        // Unregisters the previous listener, so a second start does not leave the earlier one
        // reporting alongside the new one.
        stop();
        stackListener.set(new StackListener()
        {
            // A new set is made for each start, so duplicates are suppressed only within one
            // discovery run.
            private TIntHashSet seenDevIds = new TIntHashSet();

            @Override
            public void stackEvent(int type, Object argument)
            {
                if (type != StackListener.ADDRESS_BINDING) return;
                BACnetAddressBinding binding = (BACnetAddressBinding) argument;

                if (binding.getAddress().getNetwork() != useNetwork) return;
                final int devid = binding.getDevid();
                // The limits apply to the instance number extracted from devid, not to the raw
                // identifier.
                if (!inRange(BACnet.getObjidInstance(devid), devIdLowLimit, devIdHighLimit)) return;
                // TIntHashSet.add returns false for an id already present, so repeated bindings
                // for one device reach the handler only once.
                if (seenDevIds.add(devid)) {
                    // this is the first time we've seen devid, so report the device
                    MACAddressImpl address = MACAddressImpl.create(binding.getAddress().getMacAddress());

                    BACnetDeviceImpl device = new BACnetDeviceImpl(context, binding.getDevid(), binding.getAddress().getNetwork(), address);
                    handler.discoveredDevice(device);
                }

            }
        });
        // The listener is registered before the Who-Is goes out, so replies to it are not missed.
        context.registerAppLayerStackListener(stackListener.get());
        context.sendWhoIs(useNetwork, devIdLowLimit, devIdHighLimit);
    }

    private static boolean inRange(int id, int lowLimit, int highLimit)
    {

        // When both limits are NO_LIMIT every id is accepted. Otherwise the bounds are inclusive:
        // with 100..200, both 100 and 200 pass and 201 fails.
        return (lowLimit == NO_LIMIT && highLimit == NO_LIMIT
            || lowLimit <= id && id <= highLimit);
    }

    public void stop()
    {

        // Unregisters the listener that start last stored. The reference is not cleared.
        context.unregisterAppLayerStackListener(stackListener.get());
    }

    @NotNull
    @Override
    public List<BACnetDevice> search(int networkNum, long time, @NotNull TimeUnit unit) throws InterruptedException
    {
        return search(networkNum, NO_LIMIT, NO_LIMIT, time, unit);
    }

    @Override
    @NotNull
    public List<BACnetDevice> search(int networkNum, int devIdLowLimit, int devIdHighLimit, long time, @NotNull TimeUnit unit) throws InterruptedException
    {
        CollectingHandler handler = new CollectingHandler();
        try
        {
            start(networkNum, devIdLowLimit, devIdHighLimit, handler);
            unit.sleep(time);
        }
        finally
        {
            // Runs even if the sleep is interrupted, so the listener is unregistered when search
            // ends.
            stop();
        }
        return handler.dataList;
    }

    private static class CollectingHandler implements DeviceDiscoveryHandler
    {
        /**
         * Wrapped with Collections.synchronizedList, so adds from stack events and the caller's
         * reads share one lock.
         */
        public final List<BACnetDevice> dataList = Collections.synchronizedList(new ArrayList<BACnetDevice>());

        @Override
        public void discoveredDevice(@NotNull BACnetDevice device)
        {
            dataList.add(device);
        }
    }
}
