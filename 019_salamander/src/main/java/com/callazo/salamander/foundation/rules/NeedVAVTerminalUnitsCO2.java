/*
 * Flags a project where some VAV air handler has "_oa_dmpr_co2_zn" selected but no VAV terminal
 * unit has "_dmpr_co2" selected.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
IF
        Equipment
			Variable Air Volume Air Handling Unit      has "_oa_dmpr_co2_zn"
and
        Equipment
		no Variable Air Volume Terminal Unit      has "_dmpr_co2"
		
*/
public class NeedVAVTerminalUnitsCO2 implements Rule {

    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        // Uses the single-string form of findEquipmentByType, as opposed to the array form used
        // for the zones.
        List ahuList = query.findEquipmentByType("variable_air_volume_ahu");
        if (ahuList.size() > 0) {
            List hasTAR = query.findEquipmentWithSelectedICE(ahuList, "_oa_dmpr_co2_zn");
            if (hasTAR.size() > 0) {
                String[] vavFPBTypez = {"variable_air_volume_zone"};
                List vavFPBList = query.findEquipmentByType(vavFPBTypez);
                // An empty zone list takes the else branch and also returns true. When zones
                // exist, "_dmpr_co2" selected on any one unit is enough for false.
                if (vavFPBList.size() > 0) {
                    List hasICETerminal = query.findEquipmentWithSelectedICE(vavFPBList, "_dmpr_co2");
                    if (hasICETerminal.size() == 0) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }
}
