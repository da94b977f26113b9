package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
If any LHW Loop Heating or LHW Loop Cooling equipment is furnished, then
Loop Monitor and Pumps must also be furnished.
    Loop Cooling
    Loop Heating
    Water Source Heat Pumps
    Loop Monitor and Pumps
*/
public class NeedLoopMonitor implements Rule {

    /**
     * True when any water source heat pump, loop cooling or loop heating equipment exists but
     * there is no loop monitor and pumps equipment. Water source heat pumps trigger the rule as
     * well.
     */
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] lhlcTypes = {"water_source_heat_pumps", "loop_cooling", "loop_heating"};
        List cwList = query.findEquipmentByType(lhlcTypes);
        if (cwList.size() > 0) {
            String[] loopMonitorTypes = {"loop_monitor_and_pumps"};
            List loopTypeMonitorList = query.findEquipmentByType(loopMonitorTypes);
            if (loopTypeMonitorList.size() == 0) {
                return true;
            }
        }
        return false;
    }
}
