package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * The values read for a spec, property by property.
 */
public interface ReadPropertiesResult {
    @NotNull
    PropertiesSpec getPropertiesSpec();

    /** The value read; the error the device gave for this property is thrown. */
    <P extends BACnetAny> P getValue(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef) throws BACnetException;

    /** Like getValue, but null when the object has no such property. */
    <P extends BACnetAny> P getOptionalValue(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef) throws BACnetException;
}
