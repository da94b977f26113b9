package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;

/**
 * A property to read or write: its identifier and its data type. Two definitions are equal when
 * both match.
 *
 * @param <P> the value class of the property
 */
public interface PropertyDefinition<P extends BACnetAny> {
    @NotNull
    PropertyIdentifier getIdentifier();

    /**
     * The type of the property's values. The type parameter is left to the caller, so code holding
     * a definition of an unknown value class can still encode and decode with it; for any other
     * class than P the result is unchecked.
     */
    @NotNull
    <T extends BACnetAny> PropertyType<T> getType();
}
