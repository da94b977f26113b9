package com.callazo.green.addonsupport.bacnet.impl.result;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.ReadResultHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.BACnetDeviceImpl;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressImpl;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Resolves a device binding from the context cache, or else from binding events after a request.
 * It fails after the context's auto-fail timeout.
 */
public class DeviceBindingResult extends BaseUnconfirmedResult<BACnetDevice>
{
    private final Context context;
    /**
     * Holds the last registered listener, which is the one done() unregisters.
     */
    private final AtomicReference<StackListener> stackListener = new AtomicReference<>();
    private volatile boolean finished;

    public DeviceBindingResult(Context context)
    {
        this.context = context;
    }


    /**
     * Only bindings learned from the network are added to the context. Cache hits pass false.
     */
    private void set(BACnetAddressBinding binding, boolean addBinding)
    {
        if (addBinding)
            context.addAddressBinding(binding);
        MACAddressImpl address = MACAddressImpl.create(binding.getAddress().getMacAddress());
        set(new BACnetDeviceImpl(context, binding.getDevid(),
                binding.getAddress().getNetwork(), address));
    }

    private void listen(StackListener listener)
    {
        stackListener.set(listener);
        context.registerAppLayerStackListener(stackListener.get());
        if (finished)
            context.unregisterAppLayerStackListener(listener);
    }

    @Override
    protected void done()
    {
        super.done();
        finished = true;
        // Runs after the handler has been notified. When the result came from the cache, no
        // listener was registered and null is passed.
        context.unregisterAppLayerStackListener(stackListener.get());
    }

    /**
     * Lookup binding by device instance
     *
     * @param devInstance the device instance
     */
    public void startInstanceLookup(int devInstance)
    {
        final int devId = BACnet.makeObjid(BACnet.DEVICE_OBJECT_TYPE, devInstance);
        BACnetAddressBinding binding = context.getAddressBinding(devId, 0);
        if (binding != null)
        {
            set(binding, false);
            return;
        }

        listen(new StackListener()
        {
            @Override
            public void stackEvent(int type, Object argument)
            {
                // Only address binding events are cast to a binding. After the first match completes
                // the result, later matches change nothing.
                if (type == StackListener.ADDRESS_BINDING) {
                    BACnetAddressBinding binding = (BACnetAddressBinding) argument;
                    if (binding.getDevid() == devId) {
                        set(binding, true);
                    }
                }
            }
        });


        // The listener is registered before the request is sent, so an early reply is not missed.
        // The device instance serves as both the low and the high limit.
        context.sendWhoIs(-1, devInstance, devInstance);
        autoFailAfter(context.getAutoFailTimeout(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS, "Device Binding could not be found");
    }

    /**
     * Lookup binding for devices on any network.
     *
     * @param network The device's network
     * @param mac     The device's MAC address
     */
    public void startMacLookup(int network, MACAddress mac)
    {
        // if the device is on the local network, use 0
        // else use the specified network
        network = context.isLocalNetwork(network) ? 0 : network;

        // if we already have this device in our Address bindings, use it.
        BACnetAddressBinding binding = context.getAddressBinding(network, mac);
        // A cached binding is reused only if getObjidInstance does not return -1 for its id.
        if (binding != null && BACnet.getObjidInstance(binding.getDevid()) != -1)
        {
            set(binding, false);
            return;
        }

        // Create a fake device ID for this device. Add the bindings to context, this will be replaced
        // with a real device ID once it's looked up.
        binding = new BACnetAddressBinding(BACnet.makeObjid(BACnet.DEVICE_OBJECT_TYPE, BACnet.WILDCARD_INSTANCE),
                    new BACnetAddress(network, mac.getBytes()));
        context.addAddressBinding(binding);

        // A ReadProperty request uses the wildcard value to ask the device directly
        // for its device instance.
        //
        // In parallel, if the network is 0 (anything local), we send a WhoIs request,
        // otherwise we look up the router address for this network before
        // sending WhoIs.

        readPropertyUsingWildcardAddress(binding, network, mac);
        // network is already 0 for any local network here.
        if (network != 0)
            lookupRouterAddressBeforeSendWhoIs(binding, network, mac);
        else
            sendWhoIs(binding.getAddress(), network, mac);


        // The wildcard read and WhoIs run in parallel. The first to produce a binding completes
        // the result, and the other's set has no effect.
        autoFailAfter(context.getAutoFailTimeout(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS, "Device Binding could not be found");
    }

    private void sendWhoIs(final BACnetAddress askedForAddress, final int network, final MACAddress mac)
    {
        // listen for a binding update with this address
        // if one comes back, our work here is done
        listen(new StackListener()
        {
            @Override
            public void stackEvent(int type, Object argument)
            {
                if (type == StackListener.ADDRESS_BINDING)
                {
                    BACnetAddressBinding binding = (BACnetAddressBinding) argument;
                    // The reply is matched by address because the device id is not known yet.
                    if (askedForAddress.equals(binding.getAddress()))
                    {
                        set(binding, true);
                    }
                }
            }
        });

        context.sendWhoIs(network, mac);
    }

    private void lookupRouterAddressBeforeSendWhoIs(final BACnetAddressBinding binding, final int network, final MACAddress mac)
    {
        ReadResult<BACnetRouterAddress> result = context.lookupRouterAddress(network);
        result.whenDone(new ReadResultHandler<BACnetRouterAddress>()
        {
            @Override
            public void handleDone(ReadResult<BACnetRouterAddress> result)
            {
                // If the router lookup fails, no WhoIs is sent. Only the wildcard read or the
                // timer can then complete the result.
                try
                {
                    result.get();
                    sendWhoIs(binding.getAddress(), network, mac);
                }
                catch (Exception e)
                {
                    // there will be an auto-fail timeout
                }
            }
        });
    }

    private void readPropertyUsingWildcardAddress(final BACnetAddressBinding binding, int network, MACAddress mac)
    {
        ReadResult<BACnetObjectIdentifier> result =
                context.readPropertyObjectIdentifier(binding.getDevid(), network, mac);
        result.whenDone(new ReadResultHandler<BACnetObjectIdentifier>()
        {
            @Override
            public void handleDone(ReadResult<BACnetObjectIdentifier> result)
            {
                try
                {
                    // A failure here is ignored; the WhoIs path or the auto-fail timer still
                    // completes the result.
                    BACnetObjectIdentifier objid = result.get();
                    // This updates the same binding object that was added to the context with the
                    // placeholder id.
                    binding.setDevid(objid.getObjectId());
                    set(binding, true);

                }
                catch (Exception ignored)
                {
                }
            }
        });
    }
}
