/*
 * Checks how a discovered device holds its objects and how a group collects them. On the device it
 * covers filtering and lookup by instance, name and type. On an object it covers the name shown
 * and the text form with and without a discovery time. On a group it covers repeated adds,
 * repeated removals, and folding members into unique groups.
 */
package com.callazo.thirdparty.foundation;

import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.thirdparty.foundation.filters.ObjectFilter;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscoveryHoldersTest {

    @Test
    void devicesHoldObjectsThatGroupsCollect() {
        // Months count from zero, so MARCH is 2 and the text form shows 03.
        Calendar found = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7, 9);
        DiscoveredDevice device = new DiscoveredDevice(1, "2001", "RTU-1", "roof unit", "Vendor", "42", found, "roof", "m1");
        DiscoveredObject temp = new DiscoveredObject(10, device, 1, "ai1", "Zone Temp", BACnetObjectType.ANALOG_INPUT, found);
        // No discovery time, so toString ends with an empty value after discoveryDateTime=.
        DiscoveredObject fan = new DiscoveredObject(11, device, 2, "bo2", "a description longer than 22", BACnetObjectType.BINARY_OUTPUT, null);
        device.addObjectInternal(temp);
        device.addObjectInternal(fan);

        ObjectFilter analogOnly = (object, visibility) -> object.getObjectType() == BACnetObjectType.ANALOG_INPUT;
        // The second argument reaches the filter as its visibility; this filter ignores it, so
        // null is passed.
        assertEquals(Arrays.asList(temp), device.getObjects(analogOnly, null));
        assertSame(fan, device.findObject(2, "bo2", BACnetObjectType.BINARY_OUTPUT));
        // Same instance and name but another type finds nothing, so the type is part of the
        // lookup.
        assertNull(device.findObject(2, "bo2", BACnetObjectType.BINARY_VALUE));
        assertEquals("Zone Temp", temp.getUsefulName());
        // fan's description is not used as its name; its object name bo2 is.
        assertEquals("bo2", fan.getUsefulName());
        assertTrue(temp.toString().endsWith("device=2001 discoveryDateTime=2024.03.05 14:07:09"));
        assertTrue(fan.toString().endsWith("discoveryDateTime="));

        DiscoveredObjectGroup group = new DiscoveredObjectGroup();
        group.setNameInternal("AHU");
        DiscoveredObjectGroupMember member = group.addObjectInternal(temp, null);
        // Adding an object already in the group returns its existing member rather than a second
        // one.
        assertSame(member, group.addObjectInternal(temp, null));
        group.addObjectInternal(fan, null);
        assertEquals(Arrays.asList(temp, fan), group.getMemberObjects());
        assertTrue(group.removeObjectsInternal(Arrays.asList(fan)));
        // The second removal finds nothing to remove and returns false.
        assertFalse(group.removeObjectsInternal(Arrays.asList(fan)));
        assertFalse(group.isInGroup(fan));

        DiscoveredObjectGroup sameName = new DiscoveredObjectGroup();
        sameName.setNameInternal("AHU");
        // The same member listed twice yields one group, which compares equal to a separate empty
        // group named AHU.
        List<DiscoveredObjectGroup> unique = DiscoveredObjectGroup.getUniqueGroups(Arrays.asList(member, member));
        assertEquals(1, unique.size());
        assertEquals(sameName, unique.get(0));
    }
}
