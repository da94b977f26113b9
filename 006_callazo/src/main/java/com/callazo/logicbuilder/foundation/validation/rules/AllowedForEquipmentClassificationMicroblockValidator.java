/*
 * Checks each microblock of a control program, including those inside multiblocks at any depth,
 * against the allowed and disallowed equipment classification lists of its definition.
 * validateLogicBlock collects the violations of one block and reports them. validateMultiblocks
 * then descends into each multiblock, pushing the shared heritage stack before the call and
 * popping it after. Every violation becomes a mistake that carries the microblock and its heritage
 * path. Cancellation is checked for each microblock and before descending.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.validation.mistake.AllowedForEquipmentClassificationMicroblockMistake;

import java.util.ArrayList;
import java.util.List;

public class AllowedForEquipmentClassificationMicroblockValidator implements ValidationRule
{

	public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList 
		mistakeDestinationList) 
	{
		MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
		
		validateLogicBlock(validationCancellation, controlProgram, controlProgram.getLogicBlock(), equipmentClassification, mistakeDestinationList, heritage);
	}

	private void validateLogicBlock(ValidationCancellation validationCancellation, ControlProgram controlProgram, LogicBlock logicBlock, EquipmentClassification equipmentClassification, ErrorList
			mistakeDestinationList, MultiblockHeritageStack heritage)
	{
		// The two checks keep separate lists, so a microblock that misses a non-empty allowed list
		// and also appears on the disallowed list is reported twice, with the same message both
		// times.
		List<Microblock> isAllowedViolations = new ArrayList<Microblock>();
		List<Microblock> isDisallowedViolations = new ArrayList<Microblock>();
		
		//Validate Each Microblock on the Logic Block
		List<Microblock> microblockList = logicBlock.getLogicList().getMicroblocks();
		for (Microblock microblock : microblockList)
		{
			// Once cancelled, the loop keeps iterating but checks nothing more; violations found
			// before the cancellation are still reported below.
			if (!validationCancellation.hasValidationBeenCanceled())
			{
				
				if (!isAllowed(microblock, equipmentClassification))
				{
					isAllowedViolations.add(microblock);
				}
				if (isDisallowed(microblock, equipmentClassification))
				{
					isDisallowedViolations.add(microblock);
				}
			}
		}
		
		//Generate Errors
		generateErrors(isAllowedViolations, mistakeDestinationList, heritage);
		// Errors are generated before descending, so this block's mistakes get the heritage that
		// points here and come before those of nested multiblocks.
		generateErrors(isDisallowedViolations, mistakeDestinationList, heritage);
		
		//Validate Each Multiblock and any Multiblocks that it might contain
		if (!validationCancellation.hasValidationBeenCanceled())
		{
			validateMultiblocks(validationCancellation, controlProgram,  logicBlock,  equipmentClassification,  mistakeDestinationList,  heritage);
		}
	}
	
	private boolean isAllowed (Microblock microblock, EquipmentClassification equipmentClassification)
	{
		// With an allowed list of [A, B], classification C returns false and the microblock counts
		// as a violation, while classification B returns true.
		MicroblockDefinition definition = microblock.getMicroblockDefinition();
		List<EquipmentClassification> allowedEquipmentClassifications = definition.getAllowedEquipmentClassifications();
		
		//If the list is empty anything goes
		if (allowedEquipmentClassifications.isEmpty())
		{
			return true;
		}
		
		//Check all the Allowed Equipment Classifications on this Microblock
		for (EquipmentClassification e : allowedEquipmentClassifications)
		{
			if (e.equals(equipmentClassification))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private boolean isDisallowed (Microblock microblock, EquipmentClassification equipmentClassification)
	{
		// This mirrors isAllowed with the opposite default: an empty disallowed list never flags a
		// microblock, and a match against any entry does.
		MicroblockDefinition definition = microblock.getMicroblockDefinition();
		List<EquipmentClassification> disallowedEquipmentClassifications = definition.getDisallowedEquipmentClassifications();
		
		//If the list is empty anything goes
		if (disallowedEquipmentClassifications.isEmpty())
		{
			return false;
		}
		
		//Check all the Disallowed Equipment Classifications on this Microblock
		for (EquipmentClassification e : disallowedEquipmentClassifications)
		{
			if (e.equals(equipmentClassification))
			{
				return true;
			}
		}
		
		return false;
	}

	private void validateMultiblocks(ValidationCancellation validationCancellation, ControlProgram controlProgram, LogicBlock logicBlock, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage)
	{
		//Recurse Through the Multiblocks
		List<Multiblock> multiblocks = logicBlock.getLogicList().getMultiblocks();
		
		for (Multiblock multiblock : multiblocks)
		{
			// Pushing before and popping after each descent means mistakes raised inside the
			// multiblock carry the path to it, and the stack is back at this block for the next
			// sibling.
			heritage.stepIntoMultiblock(multiblock);
			validateLogicBlock(validationCancellation, controlProgram, multiblock.getLogicBlock(), equipmentClassification, mistakeDestinationList, heritage);
			heritage.stepOutOfMultiblock();
			
		}
	}
	
	private void generateErrors(List<Microblock> disallowedMicroblocks, ErrorList mistakeDestinationList,
			MultiblockHeritageStack heritage)
	{
		for (Microblock microblock : disallowedMicroblocks)
		{
			// Both kinds of violation use this one mistake type. It is built from the definition
			// name and then given the microblock and the current heritage as its source.
			ErrorHolder mistake = new AllowedForEquipmentClassificationMicroblockMistake(microblock.getDefinitionName());
			mistake.addSource(microblock, heritage);
			mistakeDestinationList.add(mistake);
		}
	}
}
