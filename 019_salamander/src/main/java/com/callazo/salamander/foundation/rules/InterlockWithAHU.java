/*
 * Returns true when some exhaust fan of the three listed types has the "_run_intlck" sequence
 * selected but none of its overrides carries one of four interlock reference names. The fans are
 * narrowed by type from the project's equipment list, then by selected sequence. Each remaining
 * fan's override list is then scanned by name.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Overridable;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;

import java.util.Iterator;
import java.util.List;

/**
 * An exhaust fan with an interlock sequence selected has no interlock reference override.
 */
public class InterlockWithAHU implements Rule {
    @Override
    public boolean evaluate(Project project) {
        ProjectQuery query = new ProjectQuery(project);
        String[] equipmentTypes = new String[]{"exhaust_fans", "exhaust_fan_bldg_static", "exhaust_fan_clg"};
        List exhaustFanList = query.findEquipmentByType(project.getEquipmentList(), equipmentTypes);
        int size = exhaustFanList.size();
        if (size > 0) {
            List selectedList = query.findEquipmentWithSelectedICE(exhaustFanList, "_run_intlck");
            size = selectedList.size();
            if (size > 0) {
                Iterator selectListIterator = selectedList.iterator();
                while (selectListIterator.hasNext()) {
                    Equipment equipment = (Equipment) selectListIterator.next();
                    List overrideList = equipment.getOverrides();
                    Iterator overrideIterator = overrideList.iterator();
                    boolean overrideFound = false;
                    // Stops scanning once a matching name is found. A fan with an empty override
                    // list leaves overrideFound false.
                    while (overrideIterator.hasNext() && !overrideFound) {
                        Overridable overridable = (Overridable) overrideIterator.next();
                        String overrideName = overridable.getName();
                        // Names are compared ignoring case, so "Interlocked/RefName1" also counts.
                        if ("interlocked/refname1".equalsIgnoreCase(overrideName) ||
                                "efb_run_intlck/refname2".equalsIgnoreCase(overrideName) ||
                                "efc_run_intlck/refname2".equalsIgnoreCase(overrideName) ||
                                "exh_run_intlck/refname2".equalsIgnoreCase(overrideName)) {
                            overrideFound = true;
                        }
                    }
                    // The first fan lacking every accepted override ends the search with true, and
                    // later fans are not examined.
                    if (!overrideFound) {
                        return true;
                    }
                }
            }
        }
        // False when no fan of these types exists, none has the sequence, or every selected fan
        // has a matching override.
        return false;
    }
}
