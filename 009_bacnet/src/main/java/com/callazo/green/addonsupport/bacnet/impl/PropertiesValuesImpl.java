/*
 * Holds a snapshot of property values and command priorities, each keyed by an object and property
 * pair, and answers lookups from it.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.PropertiesValues;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A simple implementation of {@link PropertiesValues} that uses a {@link HashMap} for lookups.
 */
public class PropertiesValuesImpl implements PropertiesValues {

    private Map<ObjectPropertyPair, BACnetAny> valuesMap;
    private Map<ObjectPropertyPair, Integer> commandMap;

    public PropertiesValuesImpl(Map<ObjectPropertyPair, BACnetAny> valuesMap, Map<ObjectPropertyPair, Integer> commandMap) {
        // Both maps are copied, so later changes to the caller's maps or remove calls here never
        // reach the other side; the keys and values themselves stay shared.
        this.valuesMap = new HashMap<ObjectPropertyPair, BACnetAny>(valuesMap);
        this.commandMap = new HashMap<ObjectPropertyPair, Integer>(commandMap);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <P extends BACnetAny> P getValue(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> property) {
        // A fresh ObjectPropertyPair serves as the key, so lookups rely on its equals and
        // hashCode; a pair with no entry gives null.
        return (P) valuesMap.get(new ObjectPropertyPair(object, property));
    }

    @Override
    public int getCommandPriority(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<? extends BACnetAny> property) {
        Integer priority = commandMap.get(new ObjectPropertyPair(object, property));
        // A pair with no recorded priority reports 0.
        return priority == null ? 0 : priority;
    }

    public PropertiesValuesImpl getCopy() {
        // Gives an independent pair of maps, so removing entries from the copy leaves this
        // instance untouched.
        return new PropertiesValuesImpl(valuesMap, commandMap);
    }

    public void remove(ObjectPropertyPair objectPropertyPair) {
        valuesMap.remove(objectPropertyPair);
        commandMap.remove(objectPropertyPair);
    }
}
