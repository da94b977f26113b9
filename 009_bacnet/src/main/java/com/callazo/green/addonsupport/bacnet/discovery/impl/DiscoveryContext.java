package com.callazo.green.addonsupport.bacnet.discovery.impl;

import com.callazo.green.addonsupport.bacnet.BACnetEnvironment;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;

/**
 *  This class is a {@link Context} for discovery implementations that allows customization of timeouts.
 */
public class DiscoveryContext extends Context
{
    /**
     * Builds a discovery context directly from an environment rather than copying another context.
     */
    protected DiscoveryContext(BACnetEnvironment env)
    {
        super(env);
    }

    public DiscoveryContext(Context context)
    {
        super(context);
    }

    @Override
    public long getDefaultAutoFailTimeout()
    {
        // fixed default timeout for discovery: 6 seconds, in milliseconds like Context keeps it
        return 6000;
    }

    /**
     * Requires the client service's request processor to be a BACnetClientRequestProcessor; any
     * other type throws ClassCastException.
     */
    public void sendWhoIsRouter(int toNetwork)
    {
        ((BACnetClientRequestProcessor)getClientService().getRequestProcessor()).getClientHelper().sendWhoIsRouter(toNetwork);
    }
}
