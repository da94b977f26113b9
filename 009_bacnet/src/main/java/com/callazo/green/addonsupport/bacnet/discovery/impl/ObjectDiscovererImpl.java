/*
 * Lists the objects in a device by reading the device object's object-list property as an array of
 * object identifiers, and can keep only chosen object types. search returns at once with a result
 * that is completed later. When the read finishes, a callback copies the array into a list,
 * filters it and sets the result. If reading or filtering throws, it sets the exception instead.
 */
package com.callazo.green.addonsupport.bacnet.discovery.impl;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.ReadResultHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.result.BaseResult;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 *  This class is used to discover the BACnet objects in a BACnetDevice.
 */
public class ObjectDiscovererImpl
{
    private final DiscoveryContext context;

    public ObjectDiscovererImpl(Context context)
    {
        this.context = new DiscoveryContext(context);
    }

    ObjectDiscovererImpl(DiscoveryContext context)
    {
        this.context = context;
    }

    /**
     * An empty type array means no filtering.
     */
    private static final ObjectType[] ALL_OBJECT_TYPES = new ObjectType[0];
    public ReadResult<List<BACnetObjectIdentifier>> search(BACnetDevice devAddr)
    {
        return search(devAddr, ALL_OBJECT_TYPES);
    }

    public ReadResult<List<BACnetObjectIdentifier>> search(BACnetDevice devAddr, ObjectType... forTypes)
    {
        PropertyDefinition<BACnetArray<BACnetObjectIdentifier>> objListDef
                = BACnetPropertyTypes.createDefinition(
                BACnetPropertyTypes.arrayOf(BACnetPropertyTypes.objectIdentifier),
                BACnetPropertyIdentifiers.objectList
        );
        // The read targets the device's own identifier as the object whose property is read.
        ReadResult<BACnetArray<BACnetObjectIdentifier>> objList = devAddr.readProperty(devAddr.getDeviceIdentifier(), objListDef);

        final BaseResult<List<BACnetObjectIdentifier>> finalResult = new BaseResult<List<BACnetObjectIdentifier>>(){};
        objList.whenDone(new ReadResultHandler<BACnetArray<BACnetObjectIdentifier>>()
        {
            @Override
            public void handleDone(ReadResult<BACnetArray<BACnetObjectIdentifier>> result)
            {
                try
                {
                    // Copies into an ArrayList so that filter can remove entries through its
                    // iterator without altering the array returned by the read.
                    List<BACnetObjectIdentifier> filteredList = filter(new ArrayList<>((Collection<BACnetObjectIdentifier>) result.get()), forTypes);
                    finalResult.set(filteredList);
                }
                catch (Throwable t)
                {
                    // Any failure, including one thrown by result.get(), is delivered through
                    // finalResult instead of escaping the callback.
                    finalResult.setException(t);
                }
            }
        });
        return finalResult;
    }

    private static List<BACnetObjectIdentifier> filter(List<BACnetObjectIdentifier> list, ObjectType... forTypes)
    {
        // With no types given, the list is returned unfiltered.
        if (forTypes.length == 0)
            return list;
        // Type numbers go into a set, so each identifier needs one lookup. With two requested
        // types, objects matching either number are kept, and repeated types in forTypes change
        // nothing.
        Set<Short> typesToKeep = new TreeSet<Short>();
        for(ObjectType type : forTypes)
            typesToKeep.add(type.getNumber());

        // Filters in place through the iterator, so the list returned is the argument itself.
        for (Iterator<BACnetObjectIdentifier> iterator = list.iterator();iterator.hasNext();)
        {
            BACnetObjectIdentifier objId = iterator.next();
            if (!typesToKeep.contains(objId.getTypeNumber()))
                iterator.remove();
        }
        return list;
    }
}
