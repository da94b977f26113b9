package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.IOException;
import java.util.Date;

/**
 * Simulates an alarm of the session's location (the counterpart of RunRTNSim): a new incident
 * starts with a record of the change from normal (state 0) to alarm (state 2) that waits for its
 * acknowledgement and return.
 */
public class RunAlarmSim extends AbstractCommand
{
    public void execute()
    {
        CoreNode alarmNode = webBrowserSession.getCurrentLocation();
        CoreEventRecord alarm = new CoreEventRecord();
        alarm.setGenerationTime(new Date());
        alarm.setSourcePath(alarmNode.getPath());
        alarm.setRecordType(1);
        alarm.setFromState(0);
        alarm.setToState(2);
        alarm.setAckPending(true);
        alarm.setReturnPending(true);
        try
        {
            alarm.setEquipmentDbid(alarmNode.findMyEquipment().getDbid());
        }
        catch (CoreNotFoundException e)
        {
            // an alarm of no equipment
        }
        alarm.setShortText("Alarm (simulated)");
        try
        {
            CoreEventRecordManager.addRecord(alarm);
        }
        catch (IOException e)
        {
            CJProduct.logFault("Cannot simulate an alarm of " + alarmNode.getPath(), e);
        }
        jScriptMessageList.addItem(new JscriptSimple(prefix_window + "finishRunSimulateNow()"));
    }
}
