package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Which properties of which objects to read or write together.
 */
public interface PropertiesSpec {
    @NotNull
    Collection<BACnetObjectIdentifier> getObjects();

    /** The properties of the object (empty for an object not in the spec). */
    @NotNull
    Set<PropertyDefinition<? extends BACnetAny>> getProperties(@NotNull BACnetObjectIdentifier forObject);
}
