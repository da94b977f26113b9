/*
 * With a variable frequency drive interface present, this rule returns false as soon as a VFD
 * sequence is found on the related equipment, and true otherwise. The equipment is checked in
 * three tiers: air handler and building static exhaust fans, then chiller and cooling tower, then
 * boiler, exchanger and pump systems. Only the first tier that has any equipment in the project is
 * examined.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

public class ControlAndMonitorVFD implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        List vfdList = query.findEquipmentByType("variable_frequency_drive_interface");
        if (vfdList.size() > 0) {
            String[] allTypes = new String[]{"variable_air_volume_ahu", "dual_duct_ahu", "exhaust_fan_bldg_static"};
            List selectedList = query.findEquipmentByType(project.getEquipmentList(), allTypes);
            // Tiers are exclusive. If any fan equipment exists, the chiller and pump tiers are
            // never checked. For example, a VAV AHU without a fan VFD sequence plus a cooling
            // tower with "_ct_vfd" still yields true.
            if (selectedList.size() > 0) {
                //a fan VFD sequence is already selected on some of this equipment
                List additionalVfdList = query.findEquipmentWithSelectedICE(selectedList, "_fan_sa_vfd_fix");
                // The five fan sequence keys are tried in turn, and any single match returns
                // false.
                if (additionalVfdList.size() > 0) {
                    return false;
                }
                additionalVfdList = query.findEquipmentWithSelectedICE(selectedList, "_fan_sa_vfd_tar");
                if (additionalVfdList.size() > 0) {
                    return false;
                }
                additionalVfdList = query.findEquipmentWithSelectedICE(selectedList, "_fan_ra_vfd_bldg");
                if (additionalVfdList.size() > 0) {
                    return false;
                }
                additionalVfdList = query.findEquipmentWithSelectedICE(selectedList, "_fan_ra_vfd_trk");
                if (additionalVfdList.size() > 0) {
                    return false;
                }
                additionalVfdList = query.findEquipmentWithSelectedICE(selectedList, "_fan_vfd");
                if (additionalVfdList.size() > 0) {
                    return false;
                }
            } else {
                String[] allTypes2 = new String[]{"single_chiller_system", "single_cooling_tower"};
                List selectedList2 = query.findEquipmentByType(project.getEquipmentList(), allTypes2);
                if (selectedList2.size() > 0) {
                    List additionalVfdList = query.findEquipmentWithSelectedICE(selectedList2, "_ct_vfd");
                    if (additionalVfdList.size() > 0) {
                        return false;
                    }
                } else {
                    // Last tier: hot water, boiler and loop pump equipment, checked only for the
                    // pump VFD key.
                    String[] allTypes3 = new String[]{"heat_exchanger", "hot_water_loop_pumps", "single_boiler_system",
                            "two_boiler_system", "loop_monitor_and_pumps"};
                    List selectedList3 = query.findEquipmentByType(project.getEquipmentList(), allTypes3);
                    if (selectedList3.size() > 0) {
                        List additionalVfdList = query.findEquipmentWithSelectedICE(selectedList3, "_pmp_ld_lg_vfd");
                        if (additionalVfdList.size() > 0) {
                            return false;
                        }
                    }
                }
            }
            // Reached when the examined tier has no VFD sequence, or when none of the three tiers
            // has any equipment.
            return true;
        }
        // Without a VFD interface, the rule never applies.
        return false;
    }
}
