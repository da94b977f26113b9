package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;

/**
 * Fatal error when a program stored as normal equipment contains a CCN device microblock and the
 * given classification is not iVu Integrator.
 */
public class IvuIntegratorValidator implements ValidationRule
{
	
	/**
	 * Compared with equals against each definition name, so the match is exact and case-sensitive.
	 */
	public static final String ccnDeviceDefinition = "m$ccndev";
	
	public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList 
			mistakeDestinationList) 
	{	
		//If the control program is marked as a normal equipment classification the control program cannot contain a CCN Device Microblock
		if(controlProgram.getEquipmentClassification() == EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL)
		{
			verifyNormalEquipmentDoesNotHaveCCNDeviceMicroblock(controlProgram, equipmentClassification, mistakeDestinationList);
		}
	}
	
	private void verifyNormalEquipmentDoesNotHaveCCNDeviceMicroblock(ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
	{ 	
		//Iterate through all of the Microblocks on this control program
		for (Microblock microblock : controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList())
		{
			// Each matching microblock adds a separate error, and none of these errors has a
			// source attached.
			if(microblock.getDefinitionName().equals(ccnDeviceDefinition))
			{
				//Verify if the given equipment classification is NOT set to a CARRIER_31INTEGRATOR
				if (equipmentClassification != EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR)
				{
					mistakeDestinationList.add(new ErrorHolder("Illegal Equipment Classification. Control programs that contain a CCN device microblock must be marked as iVu Integrator.", ErrorLevel.FATAL));
				}
			}
		}
		
	}
}
