package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds a {@link PropertiesSpec}: {@code factory.forObject(a).property(p1).property(p2)} for each
 * object, then {@code factory.create()}. Objects and properties keep the order they were added in.
 */
public class PropertiesSpecFactory {
    /** Makes the spec and values objects. */
    public interface Instantiate {
        PropertiesSpec createSpec(Map<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>> propDefMap);

        /** The key of an object's property in the maps given to createValues. */
        Object createValueMapKey(BACnetObjectIdentifier object, PropertyDefinition property);

        PropertiesValues createValues(Map<Object, BACnetAny> valuesMap, Map<Object, Integer> commandMap);
    }

    /** Adds properties of one object. */
    public class ObjectProperties {
        private final Set<PropertyDefinition<? extends BACnetAny>> properties;

        private ObjectProperties(Set<PropertyDefinition<? extends BACnetAny>> properties) {
            this.properties = properties;
        }

        public ObjectProperties property(PropertyDefinition<? extends BACnetAny> property) {
            properties.add(property);
            return this;
        }
    }

    private static final Instantiate instantiate = new PropertiesSpecFactoryInstantiateImpl();
    private final Map<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>> map = new LinkedHashMap<>();

    public ObjectProperties forObject(BACnetObjectIdentifier object) {
        return new ObjectProperties(map.computeIfAbsent(object, o -> new LinkedHashSet<>()));
    }

    public PropertiesSpec create() {
        Map<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>> copy = new LinkedHashMap<>();
        for (Map.Entry<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>> e : map.entrySet())
            copy.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
        return instantiate.createSpec(copy);
    }
}
