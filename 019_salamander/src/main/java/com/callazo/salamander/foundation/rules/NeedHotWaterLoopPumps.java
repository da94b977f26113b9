package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
If the Single Boiler System is furnished with "hw_1blr_pmp_none" selected,
then the Hot Water Loop Pumps system must also be furnished.
*/
public class NeedHotWaterLoopPumps implements Rule {

    /**
     * True only when a single boiler system has "hw_1blr_pmp_none" selected and no hot water loop
     * pumps equipment exists. Every other case returns false, including a project with no boilers.
     */
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] boilerTypes = {"single_boiler_system"};
        List boilerList = query.findEquipmentByType(boilerTypes);
        if (boilerList.size() > 0) {
            List singleBoilerList = query.findEquipmentWithSelectedICE(boilerList, "hw_1blr_pmp_none");
            if (singleBoilerList.size() > 0) {
                String[] pumpTypes = {"hot_water_loop_pumps"};
                List pumpList = query.findEquipmentByType(pumpTypes);
                if (pumpList.size() == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
