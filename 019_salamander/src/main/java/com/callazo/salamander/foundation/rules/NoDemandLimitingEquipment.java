/*
 * Flags the case where the demand limiting option "_dem" is selected only on electric meters, by
 * comparing two counts.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.List;

/*
Flags when the only equipment with demand limiting ("_dem") selected
are Electric Power Monitors.
*/
public class NoDemandLimitingEquipment implements Rule {

    public boolean evaluate(Project project) {
         ProjectQuery query = new ProjectQuery(project);
         List kwDemandLimitingEquipmentList = query.findEquipmentWithSelectedICE("_dem");
         if (kwDemandLimitingEquipmentList.size() > 0) {
             String[] electricMeterTypes = {"electric_meter"};
             List electricMeterList = query.findEquipmentByType(electricMeterTypes);
             // Example: three units with "_dem" selected, all electric meters, gives 3 == 3 and
             // true. If one were of another type, the meter count would be 2 and the result false.
             // With no "_dem" anywhere, the result is false.
             List kwDemandLimitingElectricMeters = query.findEquipmentWithSelectedICE(electricMeterList,"_dem");
             if (kwDemandLimitingEquipmentList.size() == kwDemandLimitingElectricMeters.size()){
                 return true;
             }
         }
         return false;
    }
}
