package com.callazo.green.core.data;

/**
 * Equipment on BACnet: equipment of node type 207, or equipment in a BACnet device (see
 * CoreBACnetHWDevice).
 */
public class CoreBACnetEquipmentNode extends CoreEquipmentNode {
    /** The node type of BACnet equipment. */
    static final short NODE_TYPE_BACNET_EQUIPMENT = 207;

    CoreBACnetEquipmentNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /**
     * The equipment's address on CCN (when a CCN device manager reaches it).
     * @throws com.callazo.green.common.CJException when it has none
     */
    public com.callazo.green.comm.ccn.CcnAddress getCcnAddress() throws com.callazo.green.common.CJException {
        com.callazo.green.comm.ccn.CcnAddress address = com.callazo.green.core.ccn.SetupTreeHelper.getAddress(this);
        if (address.getBus() < 0 || address.getElement() < 0)
            throw new com.callazo.green.common.CJException(getPath() + " has no CCN address");
        return address;
    }

    /**
     * A parameter stamp (the time the parameters were last changed, in seconds since 1970 UTC) in
     * the server's time zone as the user reads dates and times: dateFormat 1 month/day/year, 2 day/month/year, 3
     * year/month/day, other values the locale's order; timeFormat 1 12-hour, else 24-hour. A stamp
     * that is no number is given back as it is.
     */
    public static String convertParStampToString(java.util.Locale locale, String stamp, int dateFormat, int timeFormat) {
        long seconds;
        try {
            seconds = Long.parseLong(stamp == null ? "" : stamp.trim());
        } catch (NumberFormatException e) {
            return stamp;
        }
        if (locale == null)
            locale = java.util.Locale.getDefault();
        String datePattern;
        switch (dateFormat) {
            case 1: datePattern = "MM/dd/yyyy"; break;
            case 2: datePattern = "dd/MM/yyyy"; break;
            case 3: datePattern = "yyyy/MM/dd"; break;
            default:
                java.text.DateFormat format = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale);
                datePattern = format instanceof java.text.SimpleDateFormat ? ((java.text.SimpleDateFormat) format).toPattern() : "MM/dd/yyyy";
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(datePattern + (timeFormat == 1 ? " hh:mm:ss a" : " HH:mm:ss"), locale);
        return format.format(new java.util.Date(seconds * 1000L));
    }

    /** Whether the equipment names a device that controls it (its CONTROL_DEVICE is set). */
    public boolean isAttachedToControlDevice() {
        return !getAttribute(CONTROL_DEVICE, "").trim().isEmpty();
    }

    /**
     * The device no longer controls the equipment: its CONTROL_DEVICE is cleared when it names the device.
     * @param markForDownload whether the device is marked as needing a download (its hidden child "~downloadneeded")
     */
    public void detachFromControlDevice(CoreHWDevice device, boolean markForDownload) {
        if (getAttribute(CONTROL_DEVICE, "").trim().equals(device.getPath()))
            setCoreNodeAttribute(CONTROL_DEVICE, null);
        if (markForDownload)
            com.callazo.green.core.database.CoreDatabaseServer.putNode(device.getPath() + "/~downloadneeded", "true");
    }

    /**
     * Gives the equipment the CCN address (see SetupTreeHelper) and makes the CCN device of that
     * address in the active CCN group (see CoreCcnGroup.findActiveCcnGroup) the device that
     * controls it; the device is made there when the group has none of that address.
     * @throws com.callazo.green.common.CJException when the address is invalid (see CcnAddress) or there is no CCN group
     */
    public void setCcnAddress(int bus, int element) throws com.callazo.green.common.CJException {
        com.callazo.green.comm.ccn.CcnAddress address = new com.callazo.green.comm.ccn.CcnAddress(bus, element);
        if (address.isInvalidCcnAddress(com.callazo.green.core.ccn.CcnGatewaySettings.getElementNumber(getSession())))
            throw new com.callazo.green.common.CJException("Ccn address " + address.getUIString() + " is invalid.");
        CoreCcnHWDevice device = CoreCcnGroup.findActiveCcnGroup(getSession()).findOrCreateDevice(bus, element);
        com.callazo.green.core.ccn.SetupTreeHelper.assignToCcnDevice(this, bus, element, getDefinitionName());
        device.attachControllingEquipment(java.util.Collections.<CoreEquipmentNode>singletonList(this));
    }
}
