/*
 * Answers which objects a spec covers and which properties belong to each, directly from a map it
 * keeps without copying, so later changes to that map show through both results.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A spec over a map from object to its properties; iteration follows the map's order.
 */
public class PropertiesSpecImpl implements PropertiesSpec {
    private final Map<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>> propDefMap;

    public PropertiesSpecImpl(Map<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>> propDefMap) {
        this.propDefMap = propDefMap;
    }

    /**
     * A read-only view of the key set, not a snapshot.
     */
    @NotNull
    @Override
    public Collection<BACnetObjectIdentifier> getObjects() {
        return Collections.unmodifiableSet(propDefMap.keySet());
    }

    /**
     * An object with no entry in the map gives an empty set rather than null; the lookup relies on
     * the identifier's equals and hashCode.
     */
    @NotNull
    @Override
    public Set<PropertyDefinition<? extends BACnetAny>> getProperties(@NotNull BACnetObjectIdentifier forObject) {
        Set<PropertyDefinition<? extends BACnetAny>> set = propDefMap.get(forObject);
        return set == null ? Collections.<PropertyDefinition<? extends BACnetAny>>emptySet() : Collections.unmodifiableSet(set);
    }

    @Override
    public String toString() {
        return "PropertiesSpecImpl" + propDefMap;
    }
}
