/*
 * Exposes the string encoding and the device lookup timeout as a BACnetConfiguration view over a
 * Context, storing nothing itself. Each setter writes straight into the Context, so anything
 * sharing that Context sees the change, and each getter reads the current value back.
 */
package com.callazo.green.addonsupport.bacnet.config.impl;

import com.callazo.green.addonsupport.bacnet.config.BACnetConfiguration;
import com.callazo.green.addonsupport.bacnet.config.BACnetStringEncoding;
import com.callazo.green.addonsupport.bacnet.impl.Context;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class BACnetConfigurationImpl implements BACnetConfiguration
{
    private final Context context;

    public BACnetConfigurationImpl(Context context)
    {
        this.context = context;
    }

    @Override
    public void setStringEncoding(@NotNull BACnetStringEncoding encoding)
    {
        context.setEncoding(encoding);
    }

    @Override
    @NotNull
    public BACnetStringEncoding getStringEncoding()
    {
        return context.getEncoding();
    }

    @Override
    public void setLookupDeviceTimeout(long timeout, TimeUnit unit)
    {
        // The lookup timeout is stored in the Context as its auto-fail timeout and read back in
        // whatever unit the caller asks for.
        context.setAutoFailTimeout(timeout, unit);
    }

    @Override
    public long getLookupDeviceTimeout(TimeUnit unit)
    {
        return context.getAutoFailTimeout(unit);
    }


}
