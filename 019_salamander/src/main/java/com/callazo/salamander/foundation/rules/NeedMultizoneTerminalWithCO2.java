/*
 * Flags a project where some multiple-zone air handler has "mza_oa_dmpr_co2_zn" selected but no
 * multiple-zone terminal unit has "mzz_dmpr_co2" selected.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
If any Multiple Zone Air Handling Unit has "mza_oa_dmpr_co2_zn" selected, then the Multiple Zone VAV Terminal Unit
equipment must also have "mzz_dmpr_co2" selected.
*/
public class NeedMultizoneTerminalWithCO2 implements Rule {

    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        // Uses the single-string form of findEquipmentByType rather than the array form used for
        // the zone units below.
        List ahuList = query.findEquipmentByType("multiple_zone_ahu");
        if (ahuList.size() > 0) {
            List selectedCO2 = query.findEquipmentWithSelectedICE(ahuList, "mza_oa_dmpr_co2_zn");
            if (selectedCO2.size() > 0) {
                String[] zoneTypes = {"multiple_zone_zone"};
                List zoneList = query.findEquipmentByType(zoneTypes);
                // One zone unit with the CO2 damper selected is enough to pass, even if others
                // lack it. Having no zone units at all gives true, like zones without it.
                if (zoneList.size() > 0) {
                    List hasICETerminal = query.findEquipmentWithSelectedICE(zoneList, "mzz_dmpr_co2");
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
