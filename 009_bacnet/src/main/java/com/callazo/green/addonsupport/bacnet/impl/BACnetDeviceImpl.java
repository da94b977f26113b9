/*
 * Represents one BACnet device, identified by its device object identifier and reached through a
 * network number and a MAC address. Each read, write and lookup method builds a request context or
 * binding result for the device's object id and returns the asynchronous result. Object listing is
 * handed to the object discoverer, which reads the object list through this same readProperty.
 * Equality and hashing use only the device identifier.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.PropertiesValues;
import com.callazo.green.addonsupport.bacnet.ReadPropertiesResult;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.WritePropertiesResult;
import com.callazo.green.addonsupport.bacnet.WriteResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.discovery.impl.ObjectDiscovererImpl;
import com.callazo.green.addonsupport.bacnet.impl.result.ObjectBindingResult;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BACnetDeviceImpl implements BACnetDevice, Comparable<BACnetDevice>
{
    private final Context context;
    private final int net;
    private final MACAddress mac;
    /**
     * Built from the raw identifier passed to the constructor. Equality, hashing and ordering
     * depend on this field alone.
     */
    private final BACnetObjectIdentifier devId;

    public BACnetDeviceImpl(Context context, int id, int net, MACAddress mac)
    {
        this.context = context;
        this.devId = new BACnetObjectIdentifier(id);
        this.net = net;
        this.mac = mac;
    }

    @Override
    public int getNetworkNumber()
    {
        return net;
    }

    @Override
    @NotNull
    public MACAddress getMACAddress()
    {
        return mac;
    }

    @NotNull
    @Override
    public BACnetObjectIdentifier getDeviceIdentifier()
    {
        return devId;
    }

    @Override
    public String toString()
    {
        return "BACnetDeviceImpl{" +
                "id=" + devId +
                ", net=" + net +
                ", mac=" + mac +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null) return false;
        // Requires exactly the same class, so a different BACnetDevice implementation is never
        // equal, even with the same identifier.
        if (getClass() != o.getClass()) return false;
        // Network number and MAC are ignored, so the same device seen at two addresses compares
        // equal.
        return devId.equals(((BACnetDeviceImpl) o).devId);
    }

    @Override
    public int hashCode()
    {
        return devId.hashCode();
    }

    @Override
    public int compareTo(BACnetDevice o)
    {
        // Orders by instance number only, e.g. instances 5 and 9 give -1 and equal instances give
        // 0. The argument must be a BACnetDeviceImpl, because it is cast.
        int thisVal = devId.getInstance();
        int anotherVal = ((BACnetDeviceImpl) o).devId.getInstance();
        return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
    }

    @Override
    @NotNull
    public ReadResult<BACnetObjectIdentifier> lookupObject(@NotNull String objName)
    {
        ObjectBindingResult result = new ObjectBindingResult(context);
        // The lookup is limited to this device by passing its object id.
        result.start(devId.getObjectId(), objName);
        return result;
    }

    @Override
    @NotNull
    public <P extends BACnetAny> ReadResult<P> readProperty(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef)
    {
        // The request names both this device and the target object inside it.
        ReadPropertyContext<P> propContext = new ReadPropertyContext<>(context, devId.getObjectId(), object.getObjectId(), propDef);
        return propContext.readAsync(20);
    }

    @Override
    @NotNull
    public <P extends BACnetAny> WriteResult<P> writeProperty(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef, @Nullable P value)
    {
        WritePropertyContext<P> propContext = new WritePropertyContext<>(context, devId.getObjectId(), object.getObjectId(), propDef);
        return propContext.writeAsync(20, value);
    }

    @Override
    @NotNull
    public <P extends BACnetAny> WriteResult<P> writeCommandableProperty(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef, @Nullable P value, int commandPriority)
    {
        // Priorities outside 1 to 16 are rejected before any request is built, so 0 or 17 throw.
        if (commandPriority < 1 || commandPriority > 16) {
            throw new IllegalArgumentException("commandPriority must be between 1 and 16 (inclusive)");
        }
        // Same as writeProperty, except that the priority is passed to the write context.
        WritePropertyContext<P> propContext = new WritePropertyContext<>(context, devId.getObjectId(), object.getObjectId(), propDef, commandPriority);
        return propContext.writeAsync(20, value);
    }

    @Override
    @NotNull
    public WriteResult<WritePropertiesResult> writeProperties(@NotNull PropertiesSpec spec, @NotNull PropertiesValues values)
    {
        WritePropertyMultipleContext propContext = new WritePropertyMultipleContext(context, spec, values, getDeviceIdentifier());
        return propContext.writeAsync(20);
    }

    @Override
    @NotNull
    public ReadResult<ReadPropertiesResult> readProperties(@NotNull final BACnetObjectIdentifier object, @NotNull final PropertyDefinition... propDef)
    {
        // Wraps the single object and its properties in a PropertiesSpec, so both overloads use
        // the multiple-read path.
        return this.readProperties(new PropertiesSpec()
        {
            @NotNull
            @Override
            public Collection<BACnetObjectIdentifier> getObjects()
            {
                return Collections.singleton(object);
            }

            @NotNull
            @Override
            public Set<PropertyDefinition<? extends BACnetAny>> getProperties(@NotNull BACnetObjectIdentifier forObject)
            {
                // Only the requested object gets properties. The LinkedHashSet keeps the caller's
                // order and drops repeated definitions.
                if (object.equals(forObject))
                    return new LinkedHashSet<PropertyDefinition<?extends BACnetAny>>((List) Arrays.asList(propDef));
                else
                    return Collections.emptySet();
            }
        });
    }

    @NotNull
    public ReadResult<ReadPropertiesResult> readProperties(@NotNull PropertiesSpec spec)
    {
        ReadPropertyMultipleContext propContext = new ReadPropertyMultipleContext(context, spec, getDeviceIdentifier());
        return propContext.readAsync(20);
    }

    @Override
    @NotNull
    public ReadResult<List<BACnetObjectIdentifier>> readObjectIdentifiers()
    {
        // ObjectDiscovererImpl wraps this context in a DiscoveryContext, whose default auto-fail
        // timeout is 6000, and reads the object list through this device's readProperty.
        return new ObjectDiscovererImpl(context).search(this);
    }

    @Override
    @NotNull
    public ReadResult<List<BACnetObjectIdentifier>> readObjectIdentifiers(@NotNull ObjectType... forTypes)
    {
        // An empty forTypes array makes search return every identifier.
        return new ObjectDiscovererImpl(context).search(this, forTypes);
    }
}
