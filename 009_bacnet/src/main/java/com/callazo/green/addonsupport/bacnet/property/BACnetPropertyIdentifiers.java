/*
 * Holds one shared PropertyIdentifier for each standard property named here, each with its BACnet
 * number and a readable name, and builds plain identifiers for any other number on demand.
 * Identifiers compare by number alone, so a constant here and an identifier from forId with the
 * same number work interchangeably as map keys and in property definitions.
 */
package com.callazo.green.addonsupport.bacnet.property;

/**
 * The standard BACnet property identifiers.
 */
public final class BACnetPropertyIdentifiers {
    /**
     * The constants are listed in ascending number order and no two share a number; a repeated
     * number would make two differently named constants equal keys.
     */
    public static final PropertyIdentifier activeText = new PropertyIdentifier(4, "activeText");
    public static final PropertyIdentifier applicationSoftwareVersion = new PropertyIdentifier(12, "applicationSoftwareVersion");
    public static final PropertyIdentifier covIncrement = new PropertyIdentifier(22, "covIncrement");
    public static final PropertyIdentifier dateList = new PropertyIdentifier(23, "dateList");
    public static final PropertyIdentifier description = new PropertyIdentifier(28, "description");
    public static final PropertyIdentifier deviceAddressBinding = new PropertyIdentifier(30, "deviceAddressBinding");
    public static final PropertyIdentifier effectivePeriod = new PropertyIdentifier(32, "effectivePeriod");
    public static final PropertyIdentifier eventState = new PropertyIdentifier(36, "eventState");
    public static final PropertyIdentifier exceptionSchedule = new PropertyIdentifier(38, "exceptionSchedule");
    public static final PropertyIdentifier firmwareRevision = new PropertyIdentifier(44, "firmwareRevision");
    public static final PropertyIdentifier inactiveText = new PropertyIdentifier(46, "inactiveText");
    public static final PropertyIdentifier listOfObjectPropertyReferences = new PropertyIdentifier(54, "listOfObjectPropertyReferences");
    public static final PropertyIdentifier localDate = new PropertyIdentifier(56, "localDate");
    public static final PropertyIdentifier localTime = new PropertyIdentifier(57, "localTime");
    public static final PropertyIdentifier location = new PropertyIdentifier(58, "location");
    public static final PropertyIdentifier maxApduLengthAccepted = new PropertyIdentifier(62, "maxApduLengthAccepted");
    public static final PropertyIdentifier modelName = new PropertyIdentifier(70, "modelName");
    public static final PropertyIdentifier numberOfStates = new PropertyIdentifier(74, "numberOfStates");
    /**
     * This is a property identifier, unrelated to BACnetPropertyTypes.objectIdentifier, which is a
     * value type of the same name; objectType, statusFlags and reliability also exist in both
     * classes with different meanings.
     */
    public static final PropertyIdentifier objectIdentifier = new PropertyIdentifier(75, "objectIdentifier");
    public static final PropertyIdentifier objectList = new PropertyIdentifier(76, "objectList");
    public static final PropertyIdentifier objectName = new PropertyIdentifier(77, "objectName");
    public static final PropertyIdentifier objectType = new PropertyIdentifier(79, "objectType");
    public static final PropertyIdentifier outOfService = new PropertyIdentifier(81, "outOfService");
    public static final PropertyIdentifier polarity = new PropertyIdentifier(84, "polarity");
    public static final PropertyIdentifier presentValue = new PropertyIdentifier(85, "presentValue");
    public static final PropertyIdentifier priorityArray = new PropertyIdentifier(87, "priorityArray");
    public static final PropertyIdentifier protocolVersion = new PropertyIdentifier(98, "protocolVersion");
    public static final PropertyIdentifier reliability = new PropertyIdentifier(103, "reliability");
    public static final PropertyIdentifier relinquishDefault = new PropertyIdentifier(104, "relinquishDefault");
    public static final PropertyIdentifier segmentationSupported = new PropertyIdentifier(107, "segmentationSupported");
    public static final PropertyIdentifier stateText = new PropertyIdentifier(110, "stateText");
    public static final PropertyIdentifier statusFlags = new PropertyIdentifier(111, "statusFlags");
    public static final PropertyIdentifier systemStatus = new PropertyIdentifier(112, "systemStatus");
    public static final PropertyIdentifier units = new PropertyIdentifier(117, "units");
    public static final PropertyIdentifier utcOffset = new PropertyIdentifier(119, "utcOffset");
    public static final PropertyIdentifier vendorIdentifier = new PropertyIdentifier(120, "vendorIdentifier");
    public static final PropertyIdentifier vendorName = new PropertyIdentifier(121, "vendorName");
    public static final PropertyIdentifier weeklySchedule = new PropertyIdentifier(123, "weeklySchedule");
    /**
     * scheduleDefault's number lies far above the rest, so no number between 123 and 174 has a
     * constant here; those properties have to come from forId.
     */
    public static final PropertyIdentifier scheduleDefault = new PropertyIdentifier(174, "scheduleDefault");

    /**
     * Private so the class serves only as a holder of constants and cannot be instantiated.
     */
    private BACnetPropertyIdentifiers() {
    }

    /** An identifier of a property with no constant here, e.g. a proprietary one. */
    public static PropertyIdentifier forId(int id) {
        // Each call builds a new object named just property, so forId(85) equals presentValue and
        // hashes the same, yet prints property(85) instead of presentValue(85); use the constant
        // where the readable name matters.
        return new PropertyIdentifier(id, "property");
    }
}
