package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarm history table of a CCN device: one point per alarm (see CcnAlarm).
 */
public class CcnAlarmHistTable extends CcnTable {
    public static final int TYPE = 0x43;

    CcnAlarmHistTable(CcnServiceHelper helper, int bus, int element, int type, int instance, String name) {
        super(helper, bus, element, type, instance, name);
    }

    /** The alarms, oldest first. @throws CJException when the table cannot be read */
    public List<CcnAlarm> getAlarmList() throws CJException {
        uploadTable();
        List<CcnAlarm> alarms = new ArrayList<CcnAlarm>();
        for (CcnPoint point : getPoints())
            alarms.add(new CcnAlarm(point));
        return alarms;
    }
}
