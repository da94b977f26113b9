package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A BACnet device and the reads and writes of its objects' properties. Every operation is
 * asynchronous and returns a pending result.
 */
public interface BACnetDevice {
    int getNetworkNumber();

    @NotNull
    MACAddress getMACAddress();

    @NotNull
    BACnetObjectIdentifier getDeviceIdentifier();

    /** Finds the object of this device with the given name. */
    @NotNull
    ReadResult<BACnetObjectIdentifier> lookupObject(@NotNull String objName);

    @NotNull
    <P extends BACnetAny> ReadResult<P> readProperty(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef);

    @NotNull
    <P extends BACnetAny> WriteResult<P> writeProperty(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef, @Nullable P value);

    /** Writes at a command priority, 1 (highest) to 16. */
    @NotNull
    <P extends BACnetAny> WriteResult<P> writeCommandableProperty(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef,
                                                                  @Nullable P value, int commandPriority);

    @NotNull
    WriteResult<WritePropertiesResult> writeProperties(@NotNull PropertiesSpec spec, @NotNull PropertiesValues values);

    @NotNull
    ReadResult<ReadPropertiesResult> readProperties(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition... propDef);

    @NotNull
    ReadResult<ReadPropertiesResult> readProperties(@NotNull PropertiesSpec spec);

    /** The identifiers of every object of the device. */
    @NotNull
    ReadResult<List<BACnetObjectIdentifier>> readObjectIdentifiers();

    /** The identifiers of the device's objects of these types. */
    @NotNull
    ReadResult<List<BACnetObjectIdentifier>> readObjectIdentifiers(@NotNull ObjectType... forTypes);
}
