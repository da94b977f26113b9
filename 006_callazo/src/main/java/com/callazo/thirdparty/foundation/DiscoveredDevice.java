package com.callazo.thirdparty.foundation;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.thirdparty.foundation.filters.ObjectFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * DiscoveredDevice.java
 *
 * A data type used to hold the information received from the OrphanProjectHandler upon querying details of a discovered device.
 *
 * It will be returned by the getDevice() method and should not
 * be instantiated by the developer.
 */
public class DiscoveredDevice {
    // Properties
    private long uniqueID;

    private String id;

    private String name;

    private String description;

    private String vendorName;

    private String vendorId;

    private String location;

    private String model;

    private Calendar discoveryDateTime;

    /**
     * The list of objects that are part of the discovered device.
     */
    private List<DiscoveredObject> objects = new ArrayList<DiscoveredObject>();

    /**
     * This constructor. Should not be called from client application.
     */
    DiscoveredDevice(long uniqueID, String id, String name, String description, String vendorName, String vendorId, Calendar discoveryDateTime, String location, String model) {
        // Argument order differs from storage order: discoveryDateTime comes before location and
        // model.
        this.uniqueID = uniqueID;
        this.id = id;
        this.name = name;
        this.description = description;
        this.vendorName = vendorName;
        this.vendorId = vendorId;
        this.location = location;
        this.model = model;
        this.discoveryDateTime = discoveryDateTime;
    }

    /**
     * Returns the unique ID associated with this object.
     *
     * @return uniqueId The unique ID.
     */
    public long getUniqueID() {return uniqueID;}

    /**
     * Return the ID (instance number) of this device.
     *
     * @return The device instance number.
     */
    public String getId() {
        return id;
    }

    /**
     * Return the name of this device. 
     *
     * @return The device name.
     */
    public String getName() {
        return name;
    }

    /**
     * Return the description of this device. 
     *
     * @return The description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Return the vendor name of this device. 
     *
     * @return The vendor name.
     */
    public String getVendorName() {
        return vendorName;
    }

    /**
     * Returns the vendor Id of this device.
     *
     * @return The vendor ID.
     */
    public String getVendorId() {
        return vendorId;
    }

    /**
     * Return the location/address of this device. 
     *
     * @return The location or address.
     */
    public String getLocation() {
        return location;
    }

    /**
     * Return the model number of this device. 
     *
     * @return The model name or number.
     */
    public String getModel() {
        return model;
    }

    /**
     * Return time and date this device was discovered. 
     *
     * @return The time and date discovered.
     */
    public Calendar getDiscoveryDateTime() {
        return discoveryDateTime;
    }

    /**
     * Return all the objects.
     */
    public List<DiscoveredObject> getAllObjects() {return Collections.unmodifiableList(objects);}

    /**
     * Return all the objects associated with this device. 
     * @param objectFilter The filter to apply to all device objects.
     * @param visibilityLord The lord that controls which objects should be visible.
     * @return The list of object filtered and visible. This list may be empty but will not be null.
     */
    public List<DiscoveredObject> getObjects(final ObjectFilter objectFilter, final VisibilityLord visibilityLord) {
        // The filter is asked about each object together with the given VisibilityLord.
        return ListUtil.findAll(objects, new ListUtil.Criteria<DiscoveredObject>() {
            public boolean matches(DiscoveredObject object) {
                return objectFilter.matches(object, visibilityLord);
            }
        });
    }

    /**
     * Add an object to the device.
     */
    void addObjectInternal(DiscoveredObject object){objects.add(object);}

    /**
     * Remove an object from the device. Used internally - this is not part of the public API.
     *
     * @param object The object to remove.
     * @exclude
     */
    void removeObjectInternal(DiscoveredObject object) {
        objects.remove(object);
    }

    /**
     * Finds the first matching object based on the unique instance number, the object's display name, and its object type.
     * @param instanceNumber The unique instance number to match.
     * @param name The name that must match the object's display name.
     * @param type The type to look for.
     * @return The match DiscoveredObject object or null if none was found.
     */
    public DiscoveredObject findObject(final int instanceNumber, final String name, final BACnetObjectType type){
        return ListUtil.find(objects, new ListUtil.Criteria<DiscoveredObject>() {
        @Override
        public boolean matches(DiscoveredObject object) {
            // All three must match. name must be non-null here, and an object with a null name
            // never matches.
            return instanceNumber == object.getInstanceNumber() && name.equals(object.getName()) && type.equals(object.getObjectType());
        }
        });
    }

    /**
     * A string representation of the device.
     */
    @Override
    public String toString() {
        return "id='" + id + '\'' +
                " name='" + name + '\'' +
                " description='" + description + '\'' +
                " vendorName='" + vendorName + '\'' +
                " vendorId='" + vendorId + '\'' +
                " location='" + location + '\'' +
                " model='" + model + '\'' +
                " discoveryDateTime=" + formatDate(discoveryDateTime) +
                " objects=" + objects.size();
    }

    /**
     * Formats a calendar to a string.
     *
     * @param calendar The calendar.
     * @return The formatted string.
     */
    public static String formatDate(Calendar calendar) {
        if (calendar == null)
            return "";
        // A new formatter per call, because SimpleDateFormat keeps mutable state. It uses the
        // 24-hour clock in the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return dateFormat.format(calendar.getTime());
    }

    public static boolean areEqual(Calendar date1, Calendar date2){
        // Two nulls are equal; exactly one null is unequal.
        if (date1 == null || date2 == null) return date2 == date1;
        return date1.equals(date2);
    }

    @Override
    public boolean equals(Object otherObject) {
        if (!(otherObject instanceof DiscoveredDevice))
            return false;

        DiscoveredDevice otherDevice = (DiscoveredDevice) otherObject;
        // uniqueID and the object list are not compared. id, name, vendorName and vendorId read
        // from otherDevice must be non-null or this throws.
        return otherDevice.id.equals(id) &&
               otherDevice.name.equals(name) &&
               Objects.equals(otherDevice.description, description) &&
               otherDevice.vendorName.equals(vendorName) &&
               otherDevice.vendorId.equals(vendorId) &&
               Objects.equals(otherDevice.location, location) &&
               Objects.equals(otherDevice.model, model) &&
               areEqual(otherDevice.discoveryDateTime, discoveryDateTime);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
