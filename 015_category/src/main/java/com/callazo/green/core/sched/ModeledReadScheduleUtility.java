package com.callazo.green.core.sched;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.List;

/**
 * Brings the schedules of the device that controls an equipment into the model: each schedule
 * object (type 17) of the device becomes the node "schedule_&lt;instance&gt;" below the equipment,
 * replacing the one there; its value and display name are the object's name, its hidden child
 * "~objectid" the object id, and it has a child per day ("monday" .. "sunday") whose value is the
 * day's entries, "hh:mm:ss=value, ...".
 */
public class ModeledReadScheduleUtility {
    private static final int SCHEDULE_TYPE = 17;
    private static final short PROP_OBJECT_LIST = 76;
    private static final short PROP_OBJECT_NAME = 77;

    private ModeledReadScheduleUtility() {
    }

    /**
     * Reads the schedules of the equipment's controlling device into nodes below the equipment.
     * @throws CJException when the equipment has no device or the device can't be read
     */
    public static void loadModeledSchedule(CoreEquipmentNode equipment) throws CJException {
        CoreNode found = equipment.findMyControlDevice();
        if (!(found instanceof CoreHWDevice))
            throw new CJException("No device controls " + equipment);
        CoreHWDevice device = (CoreHWDevice) found;
        String devid = device.getDeviceId();
        ConnectionSession session = ConnectionManager.connectTo(device);
        try {
            SchedCommContext context = new SchedCommContext(session.getConnection());
            ASNBuffer list = RPUtility.readProperty(context.getConnection(), devid, devid, PROP_OBJECT_LIST, -1);
            while (list.hasMore()) {
                int objid = list.decodeObjectId(-1);
                if (BACnet.getObjidType(objid) != SCHEDULE_TYPE)
                    continue;
                String id = SCHEDULE_TYPE + ":" + (objid & 0x3FFFFF);
                String name = RPUtility.readPropertyAsString(context.getConnection(), devid, id, PROP_OBJECT_NAME, -1);
                List<String> days = ReadScheduleUtility.readWeeklySchedule(context, devid, id);
                String path = equipment.getPath() + "/schedule_" + (objid & 0x3FFFFF);
                CoreDatabaseServer.removeNode(path);
                CoreDatabaseServer.putNode(path, name);
                CoreDatabaseServer.putNode(path + "/~displayname", name);
                CoreDatabaseServer.putNode(path + "/~objectid", id);
                for (int i = 0; i < days.size(); i++)
                    CoreDatabaseServer.putNode(path + "/" + ReadScheduleUtility.DAYS[i], days.get(i));
            }
        } catch (CommException e) {
            throw new CJException("The object list of " + device + " can't be read: " + e.getMessage(), e);
        } finally {
            session.disconnect();
        }
    }
}
