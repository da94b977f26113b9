/*
 * Learns which BACnet network numbers can be reached by sending a Who-Is-Router request and
 * listening for router bindings on the network layer. start replaces any earlier listener and
 * registers the new one before sending. It then reports each network number to the handler once
 * per start. search runs start, sleeps for the given time and stops, returning the numbers
 * collected in that time.
 */
package com.callazo.green.addonsupport.bacnet.discovery.impl;

import com.callazo.green.addonsupport.bacnet.discovery.NetworkDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.NetworkDiscoveryHandler;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link com.callazo.green.addonsupport.bacnet.discovery.NetworkDiscoverer}.
 */
public class NetworkDiscovererImpl implements NetworkDiscoverer
{
    private final DiscoveryContext context;
    private final AtomicReference<StackListener> stackListener = new AtomicReference<>();

    public NetworkDiscovererImpl(Context context)
    {
        this.context = new DiscoveryContext(context);
    }

    NetworkDiscovererImpl(final DiscoveryContext context)
    {
        this.context = context;
    }

    public void start(@NotNull final NetworkDiscoveryHandler handler)
    {
        // Unregisters the listener from an earlier start, so only one is active.
        stop();

        stackListener.set(new StackListener()
        {
            // Rebuilt on each start, so a network reported in one run is reported again in the
            // next.
            private TIntHashSet seenNetworks = new TIntHashSet();

            @Override
            public void stackEvent(int type, Object argument)
            {
                if (type != StackListener.ROUTER_BINDING) return;
                BACnetRouterAddress address = (BACnetRouterAddress) argument;
                int netNumber = address.getNetwork();
                // add returns false for a number already seen, so repeated bindings for the same
                // network give one callback.
                if (seenNetworks.add(netNumber))
                    handler.discoveredNetwork(netNumber);
            }
        });
        // The listener is registered before the request goes out, so early replies are not missed.
        context.registerNetLayerStackListener(stackListener.get());
        context.sendWhoIsRouter(-1);
    }

    @Override
    public void stop()
    {
        context.unregisterNetLayerStackListener(stackListener.get());
    }

    @NotNull
    public List<Integer> search(long time, @NotNull TimeUnit timeUnit)
            throws InterruptedException
    {
        CollectingHandler handler
                = new CollectingHandler();
        try
        {
            start(handler);
            timeUnit.sleep(time);
        }
        finally
        {
            // In finally, so an interrupted sleep still unregisters the listener.
            stop();
        }
        return handler.dataList;
    }

    private static class CollectingHandler implements NetworkDiscoveryHandler
    {
        public final List<Integer> dataList = Collections.synchronizedList(new ArrayList<Integer>());

        @Override
        public void discoveredNetwork(int networkNumber)
        {
            dataList.add(networkNumber);
        }
    }
}
