/*
 * Flags the first equipment that has user points but no user sequence of operation; an empty
 * project, or equipment with both or neither, gives false.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;

import java.util.Iterator;

public class NeedSequenceText implements Rule {

    public boolean evaluate(Project project) {

		for (Iterator iterator = project.getEquipmentIterator(); iterator.hasNext();)
		{
			Equipment equipment = (Equipment) iterator.next();
			if (equipment.hasUserPoints() && !equipment.hasUserSequenceOfOperation())
				return true;
		}

		return false;
    }

}
