package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * The values (and command priorities) to write to the properties of a spec.
 */
public interface PropertiesValues {
    <P extends BACnetAny> P getValue(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> property);

    /** The command priority to write with, 0 for none. */
    int getCommandPriority(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<? extends BACnetAny> property);
}
