/*
 * Reads and changes which device an equipment node is attached to, using device dbids as values.
 * The constructor accepts only nodes in the checked category and records the dbid of any attached
 * device. setValue attaches the equipment to the device with the given dbid and updates that
 * record, and commit commits the equipment's session. When polled, hasChanged compares the
 * recorded id with the association's last value.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

public class DeviceAssignmentValueBinder extends ValueBinder
                                    implements NoCoreNodeValueBinder, Committer
{
    private static final CJTrace trace = new CJTrace(DeviceAssignmentValueBinder.class);
    /**
     * Dbid string of the device last known to be attached, or null when none is attached.
     */
    String deviceId;
    CoreEquipmentNode equipment;

    public DeviceAssignmentValueBinder(CoreNode equipmentNode)
    {
        // A null node or one outside category 2105344 is rejected with IllegalArgumentException.
        if(equipmentNode == null || !equipmentNode.isInCategory(2105344))
        {
            throw new IllegalArgumentException("invalid equipment node");
        }

        equipment = (CoreEquipmentNode)equipmentNode;

        // Equipment with no attached device leaves deviceId null.
        if(!equipment.isAttachedToDevice()) return;

        try
        {
            deviceId = equipment.findMyDevice().getDbidObject().toString();
        }
        catch(CJException e)
        {
            if (trace.verbose) trace.error(e.getMessage(), e);
            throw new IllegalArgumentException("invalid device assigned to equipment");
        }
    }

    public void setValue(Association assoc, String value) throws CJException
    {
        // A null value means no change. A non-numeric value makes new Long throw
        // NumberFormatException, and a dbid that does not name a CoreHWDevice is ignored.
        if(value == null) return;
        CoreDataSession ds = equipment.getSession();

        CoreNode device = ds.getNode(new Long(value));
        if(device instanceof CoreHWDevice)
        {
            new DeviceNodeHelper((CoreHWDevice)device).attachEquipment(equipment);
            // deviceId is only updated once attachEquipment returns normally, and the change stays
            // uncommitted until commit runs.
            deviceId = value;
        }
    }

    public String getValue(Association assoc) throws CoreExpressionException
    {
        try
        {
            // The device is read from the node each time rather than from the cached deviceId.
            if(!equipment.isAttachedToDevice()) return null;
            else return String.valueOf(equipment.findMyDevice().getDbidObject());
        }
        catch(CoreNotFoundException e)
        {
            if (trace.verbose) trace.error(e.getMessage(), e);
            throw new CoreExpressionException(e.getMessage(), e);
        }
    }

    public void setupAssociation(Association assoc)
    {
        ((SingleValuedAssociation) assoc).setValueType((short) 8);
        // The value is marked as type 8 and writable.
        assoc.setWritable();
    }

    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        // When polled, compare the known device id with the association's last value.
        if(pollForUpdates)
        {
            // With no device, a change is reported only if the last value is not null. For
            // example, deviceId "42" with last value "42" gives false, and with last value "7"
            // gives true.
            if(deviceId == null)
                return ((SingleValuedAssociation) assoc).getLastValue() != null;
            else
                return !deviceId.equals(((SingleValuedAssociation) assoc).getLastValue());
        }

        // Nothing is reported unless polling.
        return false;
    }

    public void commit(Association assoc)
    {
        equipment.getSession().commit();
    }
}
