package com.callazo.green.core.event;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Simulated events, for trying alarm handling on a system without its devices.
 */
public class SimulateEvent {
    private SimulateEvent() {
    }

    /**
     * Simulates the return to normal of the node's alarms: each of its records waiting for its
     * return is marked returned, and its incident gets a record of the change to normal (state 0).
     * Without such records nothing happens; a failure is written to the fault log.
     */
    public static void doRunRTNSimulate(CoreNode alarmNode) {
        EventFilter filter = new EventFilter();
        filter.setIsOnGeoRoot(true);
        filter.setDirectionTimeIncreasing(true);
        Date now = new Date();
        try {
            List<CoreEventRecord> records = CoreEventRecordManager.getRecords(filter, 0);
            for (CoreEventRecord alarm : records) {
                if (!alarm.getSourcePath().equals(alarmNode.getPath()) || !alarm.getReturnPending())
                    continue;
                alarm.returnToNormal(now);
                CoreEventRecordManager.updateRecord(alarm);
                CoreEventRecord normal = new CoreEventRecord();
                normal.setIncidentStartRecordID(alarm.getIncidentStartRecordID());
                normal.setGenerationTime(now);
                normal.setSourcePath(alarm.getSourcePath());
                normal.setCategory(alarm.getCategory());
                normal.setTemplate(alarm.getTemplate());
                normal.setRecordType(6);
                normal.setFromState(alarm.getToState());
                normal.setToState(0);
                normal.setCritical(alarm.getCritical());
                normal.setEquipmentDbid(alarm.getEquipmentDbid());
                normal.setShortText("Return to normal (simulated)");
                CoreEventRecordManager.addRecord(normal);
            }
        } catch (IOException e) {
            CJProduct.logFault("Cannot simulate the return to normal of " + alarmNode.getPath(), e);
        }
    }
}
