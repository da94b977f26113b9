/*
 * Instantiation hook for PropertiesSpecFactory that builds property specifications, value-map keys
 * and value holders from the impl package's classes. createValueMapKey pairs an object identifier
 * with a property definition as an ObjectPropertyPair. createValues hands both of its maps to
 * PropertiesValuesImpl through raw casts, so their key and value types are not checked here.
 */
package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.ObjectPropertyPair;
import com.callazo.green.addonsupport.bacnet.impl.PropertiesSpecImpl;
import com.callazo.green.addonsupport.bacnet.impl.PropertiesValuesImpl;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Map;
import java.util.Set;

public class PropertiesSpecFactoryInstantiateImpl implements PropertiesSpecFactory.Instantiate
{
    public PropertiesSpec createSpec( Map<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>> propDefMap )
    {
        return new PropertiesSpecImpl( propDefMap);
    }

    public Object createValueMapKey( BACnetObjectIdentifier object, PropertyDefinition property )
    {
        return new ObjectPropertyPair( object, property );
    }

    public PropertiesValues createValues( Map<Object, BACnetAny> valuesMap, Map<Object, Integer> commandMap )
    {
        return new PropertiesValuesImpl( (Map) valuesMap, (Map) commandMap );
    }
}
