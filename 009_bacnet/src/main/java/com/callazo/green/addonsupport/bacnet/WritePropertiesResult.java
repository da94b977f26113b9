package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * The outcome of writing several properties at once. A device stops at the first failing write,
 * so that property and every one after it stay unwritten.
 */
public interface WritePropertiesResult {
    @NotNull
    PropertiesSpec getPropertiesSpec();

    @NotNull
    PropertiesValues getPropertiesValues();

    /** The properties not written (empty after success). */
    @NotNull
    PropertiesSpec getRemainingPropertiesSpec();

    /** The object of the failing write, or null. */
    BACnetObjectIdentifier getWriteErrorObject();

    /** The property of the failing write, or null. */
    PropertyDefinition<? extends BACnetAny> getWriteErrorProperty();

    /** The value written, or the failure of this property's write thrown. */
    <P extends BACnetAny> P check(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef) throws BACnetException;
}
