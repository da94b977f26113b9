/*
 * Flags multiple-zone air handlers that have "_sat_stpt_tar" selected while the project has no
 * "multiple_zone_zone" terminal units.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
IF
--------------------------------
CondPoints
        Equipment
			Multiple Zone Air Handling Unit      must have "_sat_stpt_tar"
and
--------------------------------
        no Multiple Zone Terminal Units		("multiple_zone_zone")
		
*/
public class NeedMultiZoneTerminalUnits3 implements Rule {

    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] ahuTypes = {"multiple_zone_ahu"};
        List ahuList = query.findEquipmentByType(ahuTypes);
        // With no multiple_zone_ahu equipment the rule cannot fire. Example: two AHUs, one with
        // the option selected, and zero zone units gives true; adding any zone unit gives false.
        if (ahuList.size() > 0) {
            List tar = query.findEquipmentWithSelectedICE(ahuList, "_sat_stpt_tar");
            if (tar.size() > 0) {
                String[] zoneTypes = {"multiple_zone_zone"};
                List multiZoneList = query.findEquipmentByType(zoneTypes);
                if (multiZoneList.size() == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
