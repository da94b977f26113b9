package com.callazo.thirdparty.foundation;

import com.callazo.logicbuilder.foundation.BACnetObjectType;

import java.util.Calendar;

/**
 * DiscoveredObject.java
 *
 * A data type used to hold the information received from the OrphanProjectHandler upon querying a discovered device and its objects.
 *
 * It will be returned upon calling the getObjects() method of the DiscoveredDevice class and
 * should not be instantiated by the developer.
 */
public class DiscoveredObject {
    private DiscoveredDevice device;
    private long uniqueID;
    private int instanceNumber;
    private String name;
    private String description;
    private BACnetObjectType type;
    private Calendar discoveryDateTime;

    /**
     * Internal use only.
     *
     * This constructor is usually only called by the OrphanProjectHandler.
     */
    DiscoveredObject(long uniqueID, DiscoveredDevice device, int instanceNumber, String name, String description, BACnetObjectType type, Calendar discoveryDateTime) {
        this.uniqueID = uniqueID;
        this.device = device;
        this.instanceNumber = instanceNumber;
        this.name = name;
        this.description = description;
        this.type = type;
        this.discoveryDateTime = discoveryDateTime;
    }

    /**
     * Get the unique ID associated with this object.
     */
    public long getUniqueID() { return uniqueID; }

    /**
     * Get the object instance number of this object.
     *
     * @return The object instance number.
     */
    public int getInstanceNumber() {
        return instanceNumber;
    }

    /**
     * Get the name of this object.
     *
     * @return The object's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the description of this object.
     *
     * @return The object's description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the BACnet type of this object.
     *
     * @return The object's BACnet type.
     */
    public BACnetObjectType getObjectType() {
        return type;
    }

    /**
     * Get the time and date this object was discovered.
     *
     * @return  The time and date the object was discovered.
     */
    public Calendar getDiscoveryDateTime() {
        return discoveryDateTime;
    }

    /**
     * Returns the containing DiscoveredDevice.
     *
     * @return The DiscoveredDevice that contains this DiscoveredObject.
     */
    public DiscoveredDevice getDevice() { return device; }

    /**
     * A string representation of the object.
     */
    @Override
    public String toString() {
        // Requires a non-null device.
        return "unique-id='" + uniqueID + '\'' +
                " id='" + instanceNumber + '\''+
                " name='" + name + '\'' +
                " description='" + description + '\'' +
                " type='" + type + '\'' +
                " device=" + device.getId() +
                " discoveryDateTime=" + DiscoveredDevice.formatDate(discoveryDateTime);
    }

    /**
     * Gets a name for the object that is the best guess for whatever the user is expecting.
     *
     * @return The useful name.
     */
    public String getUsefulName() {
        // The description is used only when it is non-blank and at most 22 characters, measured
        // before trimming. "   " and a 23-character description both fall back to name.
        if (description == null || description.trim().equals("") || description.length() > 22)
            return name;
        return description; 
    }
}
