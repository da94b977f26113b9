/*
 * Flags the first equipment that has a user sequence of operation but no user points; an empty
 * project, or equipment with both or neither, gives false.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;

import java.util.Iterator;

public class NeedPoints implements Rule {
    public boolean evaluate(Project project) {

		for (Iterator iterator = project.getEquipmentIterator(); iterator.hasNext();)
		{
			Equipment equipment = (Equipment) iterator.next();
			if (equipment.hasUserSequenceOfOperation() && !equipment.hasUserPoints())
				return true;
		}

        return false;
    }
}
