package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This rule ensures that all microblocks in a program have valid and non-duplicate reference names.
 */
public class ReferenceNameValidator implements ValidationRule
{
	/**
	 * These are the reserved word that cannot be used as a reference name.
	 */
	private static final String[] RESERVED_WORDS = {"program", "cpmeta"};
	/**
	 * This list stores the usages whose reference names are reserved.
	 */
	List<ReferenceNameUsage> reservedViolations = new ArrayList<ReferenceNameUsage>();

	/**
	 * Perform reference name validation.
	 *
	 * @param validationCancellation Used by the validation rule to determine whether the rule should stop validation
	 *                               or not.
	 * @param controlProgram         The control program on which these validation rules will work.
	 * @param equipmentClassification
	 *                               Describes the controller that the controlProgram is for.
	 * @param mistakeDestinationList The list that any mistakes found should be placed in.
	 */
	@Override
	public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
	{
		// reservedViolations is filled as a side effect of addUsage during the walk. It is emptied
		// at the start of each run, so a single instance should not run validate on two programs
		// at once.
		reservedViolations.clear();
		if(!validationCancellation.hasValidationBeenCanceled())
		{
			ReferenceNameUsagesContainer referenceNameUsagesContainer = new ReferenceNameUsagesContainer();
			MultiblockHeritageStack multiblockHeritageStack = new MultiblockHeritageStack(controlProgram.getLogicBlock());
			buildUsedReferenceNames(validationCancellation, controlProgram.getLogicBlock().getLogicList(), referenceNameUsagesContainer, multiblockHeritageStack);

			// The referenceNameUsagesContainer now holds all reference names used and where they are used. It is
			// then used to determine duplicate names.
			referenceNameUsagesContainer.generateErrors(validationCancellation, mistakeDestinationList);
		}

		// After a cancel before the walk, this list is still empty from the clear above, so no
		// reserved-name errors are added.
		if(reservedViolations.size() > 0)
		{
			generateReferenceNameReservedErrors(validationCancellation, mistakeDestinationList);
		}
	}

	/**
	 * Walks the logic list putting each microblock's reference name into a reference name usages container.
	 *
	 * @param validationCancellation
	 *                               The cancellation to check with as walking does on.
	 * @param logicList              The logic list to walk.
	 * @param referenceNameUsagesContainer
	 *                               The container to load a microblock into as it is encountered.
	 * @param multiblockHeritageStack
	 *                               The multiblock heriatge so errors can be reported about nested walks.
	 */
	private void buildUsedReferenceNames(ValidationCancellation validationCancellation, LogicList logicList, ReferenceNameUsagesContainer referenceNameUsagesContainer, MultiblockHeritageStack multiblockHeritageStack)
	{
		Iterator microblocks = logicList.getMicroblocks().iterator();
		while(microblocks.hasNext() && !validationCancellation.hasValidationBeenCanceled())
		{
			Microblock microblock = (Microblock) microblocks.next();
			String referenceName = microblock.getReferenceName();
			// Names are lowercased before being stored, so "AI1" and "ai1" count as duplicates,
			// and "Program" matches the reserved word "program".
			referenceNameUsagesContainer.addUsage(referenceName.toLowerCase(), microblock, multiblockHeritageStack);

			// The multiblock's own name is recorded before its contents. Nested names go into the
			// same container, so duplicates are found across all nesting levels, not only within
			// one list.
			if(microblock.isMultiblock())
			{
				// Step in and out around the recursive walk so each usage records the multiblocks
				// that contain it.
				multiblockHeritageStack.stepIntoMultiblock((Multiblock) microblock);
				buildUsedReferenceNames(validationCancellation, ((Multiblock) microblock).getLogicBlock().getLogicList(), referenceNameUsagesContainer, multiblockHeritageStack);
				multiblockHeritageStack.stepOutOfMultiblock();
			}
		}
	}

	/**
	 * This method is called to see if a name is in the reserved name list or not.
	 *
	 * @param referenceName The name to check.
	 *
	 * @return true - If the name is reserved. false - If the name is not reserved.
	 */
	private boolean nameIsReserved(String referenceName)
	{
		// Plain equals is used, so RESERVED_WORDS entries must stay lowercase to match the
		// lowercased names passed in.
		for (String reserved : RESERVED_WORDS)
		{
			if (referenceName.equals(reserved))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * This will error out all names that are reserved.
	 *
	 * @param validationCancellation
	 *                               The cancellation to check against as this code walks.
	 * @param mistakeDestinationList
	 *                               The list to place the errors in.
	 */
	private void generateReferenceNameReservedErrors(ValidationCancellation validationCancellation, ErrorList mistakeDestinationList)
	{
		Iterator<ReferenceNameUsage> referenceNameUsageIterator = reservedViolations.iterator();
		while(referenceNameUsageIterator.hasNext() && !validationCancellation.hasValidationBeenCanceled())
		{
			ReferenceNameUsage usage = referenceNameUsageIterator.next();
			// Reports the microblock's name as written, not the lowercased form used for matching.
			InvalidReferenceNameError mistake = new InvalidReferenceNameError(usage.microblock.getReferenceName(), usage);
			mistakeDestinationList.add(mistake);
		}
	}

	/**
	 * This class represents a reference name used by a microblock along with the path to some instance of that microblock.
	 */
	private class ReferenceNameUsage
	{
		private MultiblockHeritageStack multiblockHeritageStack;
		private Microblock microblock;

		private ReferenceNameUsage(Microblock microblock, MultiblockHeritageStack multiblockHeritageStack)
		{
			// A new stack is built from the current one here. Holding the walker's own stack would
			// leave every usage seeing its later, changed state.
			this.multiblockHeritageStack = new MultiblockHeritageStack(multiblockHeritageStack);
			this.microblock = microblock;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ReferenceNameUsage that = (ReferenceNameUsage) o;

			if (microblock != null ? !microblock.equals(that.microblock) : that.microblock != null) return false;
			if (multiblockHeritageStack != null ? !multiblockHeritageStack.equals(that.multiblockHeritageStack) : that.multiblockHeritageStack != null)
				return false;

			return true;
		}

		/**
		 * Combines the same two fields that equals compares, so equal usages hash alike.
		 */
		@Override
		public int hashCode()
		{
			int result = multiblockHeritageStack != null ? multiblockHeritageStack.hashCode() : 0;
			result = 31 * result + (microblock != null ? microblock.hashCode() : 0);
			return result;
		}
	}

	/**
	 * This class is what lives in the multi-map. It organizes the ReferenceNameUsages by reference name so duplicate
	 * names can be found in one easy to use structure.
	 */
	private class ReferenceNameUsagesContainer
	{
		/**
		 * This map hold values from reference names to ReferenceNameUsage instances.
		 */
		private HashMap<String, List<ReferenceNameUsage>> usages = new HashMap<String, List<ReferenceNameUsage>>();

		/**
		 * Adds this name.
		 *
		 * @param referenceName
		 *                        The name of the reference.
		 * @param microblock
		 *                        The microblock that has that name.
		 * @param multiblockHeritageStack
		 *                        The hieritage of the microblock and of the reference name usage object.
		 */
		public void addUsage(String referenceName, Microblock microblock, MultiblockHeritageStack multiblockHeritageStack)
		{
			ReferenceNameUsage referenceNameUsage = new ReferenceNameUsage(microblock, multiblockHeritageStack);
			// A reserved name is still added to the usages map below. A reserved name used twice
			// gets both a reserved error and a duplicate error.
			if (nameIsReserved(referenceName))
			{
				reservedViolations.add(referenceNameUsage);
			}
			
			// if reference name is in map, then add this usage to the list.
			// if not, add it to the list in the hash map
			ListUtil.putMapValueInList(usages, referenceName, referenceNameUsage);
		}

		/**
		 * Generates the duplicate name errors.
		 *
		 * @param validationCancellation
		 *                               The cancellation to check against.
		 * @param mistakeDestinationList
		 *                               The error handler to pass any errors generated.
		 */
		public void generateErrors(ValidationCancellation validationCancellation, ErrorList mistakeDestinationList)
		{
			// HashMap order is not fixed, so duplicate errors may come out in a different order
			// between runs.
			Iterator<String> referenceNames = usages.keySet().iterator();
			while(referenceNames.hasNext() && !validationCancellation.hasValidationBeenCanceled())
			{
				String referenceName = referenceNames.next();
				List<ReferenceNameUsage> usageList = usages.get(referenceName);
				if(usageList.size() > 1)
				{
					// The error carries the lowercased name and one source for every usage that
					// shares it.
					mistakeDestinationList.add(new DuplicateReferenceNameError(referenceName, usageList));
				}
			}
		}
	}

	/**
	 * This class represents an error that occurs as a result of a reference name being duplicated within a program.
	 */
	public class DuplicateReferenceNameError extends ErrorHolder
	{
		private String referenceName;

		public DuplicateReferenceNameError(String referenceName, List<ReferenceNameUsage> usageList)
		{
			super(ErrorLevel.FATAL);
			this.referenceName = referenceName;
			Iterator<ReferenceNameUsage> usageListIterator = usageList.iterator();
			while (usageListIterator.hasNext())
			{
				ReferenceNameUsage referenceNameUsage = usageListIterator.next();
				{
					addSource(referenceNameUsage.microblock, referenceNameUsage.multiblockHeritageStack);
				}
			}
		}

		public String getReferenceName()
		{
			return referenceName;
		}

		@Override
		public String getMessage(LanguageInfo languageInfo)
		{
				// The looked-up text is used as a MessageFormat pattern, with the name passed as
				// argument 0.
				String pattern = languageInfo.getText("Duplicate_reference_names_0");
				return MessageFormat.format(pattern, referenceName);
		}
	}

	/**
	 * This class represents an error created when a microblock uses a reserved word as its reference name.
	 */
	public class InvalidReferenceNameError extends ErrorHolder
	{
		private String referenceName;

		public InvalidReferenceNameError(String referenceName, ReferenceNameUsage referenceNameUsage)
		{
			super(ErrorLevel.FATAL);
			this.referenceName = referenceName;
			addSource(referenceNameUsage.microblock, referenceNameUsage.multiblockHeritageStack);
		}

		@Override
		public String getMessage(LanguageInfo languageInfo)
		{
			String pattern = languageInfo.getText("reference_name_is_reserved");
			return MessageFormat.format(pattern, referenceName);
		}
	}
}
