package com.callazo.green.core.event;

import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceImpl;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.Date;

/**
 * Carries out the operators' actions on event records, as the service "EventRequestProcessor"
 * (an EventRequestContainer the arguments): 103 acknowledges the record, 111 every record waiting
 * for it at the location, 105 forces the record's return to normal, 104 deletes the record,
 * 108 every record at the location, 109 the closed records at the location and 112 every record
 * of the system. The action needs the operator's privilege for the record's criticality
 * (acknowledge 207/208, force 218/219, delete 209/210); records the operator may not
 * touch are left as they are, and a request for one record the operator may not touch fails.
 */
public class EventRequestProcessor implements RequestProcessor {
    public static final String SERVICE_NAME = "EventRequestProcessor";

    /** Starts the service (once); the core calls it at its start. */
    public static synchronized Service startService() {
        Service service = ServiceManager.lookup(SERVICE_NAME);
        return service != null ? service : new ServiceImpl(SERVICE_NAME, new EventRequestProcessor(), 1);
    }

    /**
     * The event settings of the location (an alarm source or a location above sources).
     * @throws CJException when there is no location
     */
    public static EventConfigManager getEventConfigManager(CoreNode location) throws CJException {
        if (location == null)
            throw new CJException("No location for the event settings");
        return new EventConfigManager(location);
    }

    @Override
    public void processRequest(CJServiceRequest request) throws Exception {
        EventRequestContainer container = (EventRequestContainer) request.getArgs();
        Operator operator = container.getOperator();
        Date time = new Date(container.getActionTime() == 0 ? System.currentTimeMillis() : container.getActionTime());
        int type = request.getRequestType();
        if (type == 111 || type == 108 || type == 109 || type == 112) {
            EventFilter filter = new EventFilter();
            filter.setLocationDbid((int) container.getLocationDbid());
            filter.setIsOnGeoRoot(type == 112);
            filter.setAlarmTypes(container.getEventCategories());
            for (CoreEventRecord record : CoreEventRecordManager.getRecords(filter, 0)) {
                if (type == 111 ? record.getAckPending() : type != 109 || record.getClosed())
                    act(type == 111 ? 103 : 104, record, operator, time, container, false);
            }
            return;
        }
        CoreEventRecord record = CoreEventRecordManager.selectRecord(container.getRecordID());
        if (record == null)
            throw new CJException("There is no event record " + container.getRecordID());
        act(type, record, operator, time, container, true);
    }

    private void act(int type, CoreEventRecord record, Operator operator, Date time, EventRequestContainer container, boolean single)
            throws Exception {
        if (record.getCritical() ? !container.getAffectCritical() : !container.getAffectNonCritical())
            return;
        int privilege;
        switch (type) {
            case 103:
                privilege = record.getCritical() ? 208 : 207;
                break;
            case 104:
                privilege = record.getCritical() ? 210 : 209;
                break;
            case 105:
                privilege = record.getCritical() ? 219 : 218;
                break;
            default:
                throw new CJException("Unknown event request " + type);
        }
        if (operator == null || !operator.hasFunctionalPrivilege(privilege)) {
            if (single)
                throw new CJException("The operator may not change the event record " + record.getRecordID());
            return;
        }
        if (type == 104) {
            CoreEventRecordManager.deleteRecord(record.getRecordID());
            return;
        }
        if (type == 103 && record.getAckPending())
            record.acknowledge(time, dbidOf(operator));
        if (type == 105 && record.getReturnPending())
            record.returnToNormal(time);
        CoreEventRecordManager.updateRecord(record);
    }

    /** The dbid of the operator's node; 0 for an operator without one (the root operator). */
    private static long dbidOf(Operator operator) {
        try {
            return operator.getDbid();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
