package com.callazo.logicbuilder.foundation.validation;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.validation.rules.AllowedForEquipmentClassificationMicroblockValidator;
import com.callazo.logicbuilder.foundation.validation.rules.IvuIntegratorValidator;
import com.callazo.logicbuilder.foundation.validation.rules.ReferenceNameValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a control program against every validation rule and collects the mistakes. The rules run
 * in the order they were registered; each adds its mistakes to the same list.
 */
public class ValidationService
{
	private final List<ValidationRule> validationRules = new ArrayList<ValidationRule>();

	/**
	 * Whether the service validates programs in the background as they change; tests switch it
	 * off. This build validates only when asked (validateImmediately), so it has no such thread.
	 */
	public static boolean shouldStartValidationService = true;


	/**
	 * An immediate validation runs to the end: it is never cancelled.
	 */
	private static final ValidationCancellation NEVER_CANCELLED = new ValidationCancellation()
	{
		public boolean hasValidationBeenCanceled()
		{
			return false;
		}
	};


	/**
	 * Registers the rules of this build: reference names, blocks allowed per classification and the
	 * iVu integrator rule.
	 */
	public ValidationService()
	{
		validationRules.add(new ReferenceNameValidator());
		validationRules.add(new AllowedForEquipmentClassificationMicroblockValidator());
		validationRules.add(new IvuIntegratorValidator());
	}


	/**
	 * Validates the program for the classification it is stored with.
	 */
	public void validateImmediately(ControlProgram controlProgram, ErrorList mistakeDestinationList)
	{
		validateImmediately(controlProgram, controlProgram.getEquipmentClassification(), mistakeDestinationList);
	}


	/**
	 * Validates the program for the given classification, adding every mistake found to the list.
	 */
	public void validateImmediately(ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
	{
		for (ValidationRule validationRule : validationRules)
		{
			validationRule.validate(NEVER_CANCELLED, controlProgram, equipmentClassification, mistakeDestinationList);
		}
	}
}
