/*
 * Flags variable air volume air handlers that have "_sat_stpt_tar_" selected while the project has
 * no "variable_air_volume_zone" terminal units.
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
			Variable Air Volume Air Handling Unit      must have "_sat_stpt_tar_"
and
        no Variable Air Volume Terminal Units      ("variable_air_volume_zone")
*/
public class NeedVAVTerminalUnits3 implements Rule {

    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] ahuTypes = {"variable_air_volume_ahu"};
        List ahuList = query.findEquipmentByType(ahuTypes);
        // No VAV AHU means false. Example: one AHU with the option selected and no zone units
        // gives true; the same AHU plus any zone unit gives false.
        if (ahuList.size() > 0) {
            List tar = query.findEquipmentWithSelectedICE(ahuList, "_sat_stpt_tar_");
            if (tar.size() > 0) {
                String[] zoneTypes = {"variable_air_volume_zone"};
                List vavFPBList = query.findEquipmentByType(zoneTypes);
                if (vavFPBList.size() == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
