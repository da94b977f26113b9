package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MicroblockPropertyErrorHolder;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.TrendObject;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This rule checks displayed field values and make sure they are legal values. It depends up the field knowing how
 * to validate itself. It gets this free when the field is instantiated using the {@link
 * com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor} mechanism.
 */
public class PropertyValueValidator implements ValidationRule
{
	/**
	 * Built once in the constructor and shared by every editor this rule creates. The dummy
	 * interaction, modifiable and lock ignore or refuse all changes, so building editors here
	 * never alters the program.
	 */
	private DisplayedFieldEditorInfo displayedFieldEditorInfo;
	private ServiceDirector serviceDirector;
	/**
	 * The resource lookup is used to provide resource services.
	 */
	private ResourceLookup resourceLookup;

    /**
     * The language font relations object is used lookup information about fonts in a Language.
     */
    private LanguageFontRelations languageFontRelations;

	/**
	 * Constructs up a PropertyValueValidator. It requires the parameters below.
	 *
	 * @param serviceDirector     An instance of {@link ServiceDirector}
	 * @param resourceLookup      An instance of {@link ResourceLookup}
	 * @param languageFontRelations
	 */
	public PropertyValueValidator(ServiceDirector serviceDirector, ResourceLookup resourceLookup, LanguageFontRelations languageFontRelations)
	{
		this.serviceDirector = serviceDirector;
		this.resourceLookup = resourceLookup;
        this.languageFontRelations = languageFontRelations;

        // needed by microblock definitions to work up displayed field editors
		displayedFieldEditorInfo = new DisplayedFieldEditorInfo(
                new DummyEditorInteraction(), new DummyModifiable(), new DummyLockedFromUser(), new BasicDesignTimeEnabled(true), null);
	}

	/**
	 * Perform property validation.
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
		// Every microblock is checked once for each value set, so a property can fail in one value
		// set and pass in another.
		List<ValueSetIdentifier> valueSetIdentifiers = controlProgram.getValueSetLord().getValueSetIdentifiers();
		// The heritage starts at the program's top logic block. It is stepped into and out of as
		// multiblocks are entered, so errors report the chain of multiblocks that holds the
		// microblock.
		MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
		validateLogicBlock(validationCancellation, controlProgram.getLogicBlock(), equipmentClassification, mistakeDestinationList, heritage, valueSetIdentifiers);
	}

	/**
	 * Validates the microblocks of the passed logic block and then descends into its multiblocks. The logic block and
	 * related parameters are used directly, so no control program instance is needed.
	 */
	public void validateLogicBlock(ValidationCancellation validationCancellation, LogicBlock logicBlock, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage, List<ValueSetIdentifier> valueSetIdentifiers)
	{
		// All microblocks of this level are checked before any multiblock is entered. Cancellation
		// is tested before each one, so a cancelled run leaves only the errors found so far.
		Iterator microblocksIterator = logicBlock.getLogicList().getMicroblocks().iterator();
		while(microblocksIterator.hasNext() && !validationCancellation.hasValidationBeenCanceled())
		{
			Microblock microblock = (Microblock) microblocksIterator.next();
			checkMicroblockForErrors(validationCancellation, logicBlock, microblock, mistakeDestinationList, heritage, valueSetIdentifiers);
		}
		validateMultiblocks(validationCancellation, logicBlock, equipmentClassification, mistakeDestinationList, heritage, valueSetIdentifiers);
	}


	/**
	 * Descend into all the multiblocks of the passed logic list and run through this validator that is present.
	 *
	 * @param validationCancellation
	 * @param logicBlock
	 * @param equipmentClassification
	 * @param mistakeDestinationList
	 * @param heritage
	 * @param valueSetIdentifiers
	 */
	private void validateMultiblocks(ValidationCancellation validationCancellation,
	                                 LogicBlock logicBlock, EquipmentClassification equipmentClassification,
	                                 ErrorList mistakeDestinationList, MultiblockHeritageStack heritage, List<ValueSetIdentifier> valueSetIdentifiers)
	{
		List multiblocks = logicBlock.getLogicList().getMultiblocks();
		Iterator multiblocksIterator = multiblocks.iterator();
		while(multiblocksIterator.hasNext() && !validationCancellation.hasValidationBeenCanceled())
		{
			Multiblock multiblock = (Multiblock) multiblocksIterator.next();
			// Step in before validating the nested logic block and step out after it. Keeping
			// these paired keeps the stack at the depth of the block being walked.
			heritage.stepIntoMultiblock(multiblock);

			validateLogicBlock(validationCancellation, multiblock.getLogicBlock(), equipmentClassification, mistakeDestinationList, heritage, valueSetIdentifiers);

			heritage.stepOutOfMultiblock();
		}

	}

	/**
	 * This method is called to determine if the passed microblock has any property errors. It checks with the backing
	 * microblock definition.
	 *
	 * @param validationCancellation
	 *                               The validationCancellation to check for cancellation on.
	 * @param logicBlock             The logic block we are validating.
	 * @param microblock             The microblock whose property set we want to check.
	 * @param mistakeDestinationList A list of errors and warnings that get populated.
	 * @param heritage               The current heritage of who contains the microblock we are working on.
	 * @param valueSetIdentifiers
	 */
	private void checkMicroblockForErrors(ValidationCancellation validationCancellation, LogicBlock logicBlock, Microblock microblock, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage, List<ValueSetIdentifier> valueSetIdentifiers)
	{
		// One interaction per microblock gathers errors across all value sets. A microblock
		// therefore adds at most one PropertyError, however many fields or value sets fail.
		ValidatingInteraction interaction = new ValidatingInteraction();
		Iterator<ValueSetIdentifier> valueSetIdentifiersIterator = valueSetIdentifiers.iterator();
		while(valueSetIdentifiersIterator.hasNext() && !validationCancellation.hasValidationBeenCanceled())
		{
			ValueSetIdentifier valueSetIdentifier = valueSetIdentifiersIterator.next();
			MicroblockDefinition microblockDefinition = microblock.getMicroblockDefinition();

			// A new editor is built for each value set, so fields are read with that value set's
			// values.
			DisplayedFieldEditor displayedFieldEditor = microblockDefinition.createDisplayedFieldEditor(
					displayedFieldEditorInfo, logicBlock.getLogicList(), microblock, null, serviceDirector, valueSetIdentifier);


			// With no editor, no fields are recorded. The validateFields call below then finds
			// nothing for this value set, because the list was cleared after the last one.
			if(displayedFieldEditor != null)
			{
				displayedFieldEditor.buildEditorUI(interaction);
			}

			// This must follow buildEditorUI. It checks only the fields recorded for this value
			// set and then empties the list, while errors keep growing.
			interaction.validateFields(valueSetIdentifier);

			String definitionName = microblockDefinition.getDefinitionName();
			// Trend limits are checked apart from the field errors. Any error or warning goes
			// straight into the list, once per trend entry and value set.
			if(TrendObject.isTrendMicroblock(definitionName))
			{
				validateNotificationThresholdValue(definitionName, microblock, valueSetIdentifier, heritage, mistakeDestinationList);
			}

		}

		// PropertyError reads the first entry of this list, so it must only be built when the list
		// is not empty.
		if(!interaction.errors.isEmpty())
		{
			PropertyError error = new PropertyError(ErrorLevel.FATAL, microblock, heritage, interaction.errors);
			mistakeDestinationList.add(error);

		}
	}

	/**
	 * This method is called to determine if the passed microblock has any NotificationThresh errors or warnings. It checks
	 * with the passed Trend properties.
	 *
	 * @param definitionName
	 *                               The definitionName of the microblock whose property set we want to check.
	 * @param microblock             The microblock whose property set we want to check.
	 * @param heritage               The current heritage of who contains the microblock we are working on.
	 * @param mistakeDestinationList A list of errors and warnings that get populated.
	 * @param valueSetIdentifier
	 */
	private void validateNotificationThresholdValue(String definitionName, Microblock microblock, ValueSetIdentifier valueSetIdentifier,
	                                                MultiblockHeritageStack heritage, ErrorList mistakeDestinationList)
	{
		// A single definition name can yield several trend entries, and each one is checked on its
		// own.
		List<TrendObject> trendMicroblocks = TrendObject.getTrendObjects(definitionName);
		for(TrendObject trend:trendMicroblocks)
		{
			String bufferSizeValue = microblock.getPropertyValue(trend.getBufferSize(), valueSetIdentifier);
			String notificationThreshValue = microblock.getPropertyValue(trend.getNotificationThreshold(), valueSetIdentifier);

            String useNotificationThreshValue = microblock.getPropertyValue(trend.getUseNotificationThreshold(), valueSetIdentifier);
            String logEnabledValue = microblock.getPropertyValue(trend.getLogEnabled(), valueSetIdentifier);
            // parseLong throws on null or non-numeric text, which ends the check for this trend
            // entry without a message. parseBoolean gives false for null or anything but "true" in
            // any case, which turns the check off.
            try
			{

				long bufferSize = Long.parseLong(bufferSizeValue);
				long notificationThresh = Long.parseLong(notificationThreshValue);
                boolean logEnabled = Boolean.parseBoolean(logEnabledValue);
                boolean useNotificationThresh = Boolean.parseBoolean(useNotificationThreshValue);

                if (useNotificationThresh && logEnabled)
                {
                    // Example with Max samples 100: 101 or more is a fatal error, 51 to 100 is a
                    // warning, and 50 or less passes. Integer halving means a buffer of 101 also
                    // warns from 51 up.
                    if(notificationThresh > bufferSize)
                    {
                        mistakeDestinationList.add(new NotificationThresholdError(notificationThreshValue, bufferSizeValue, microblock, trend.getNotificationThreshold(), heritage));
                    }
                    else if(notificationThresh > bufferSize / 2)
                    {
                        mistakeDestinationList.add(new NotificationThresholdWarning(notificationThreshValue, bufferSizeValue, microblock, trend.getNotificationThreshold(), heritage));
                    }
                }

			}
			catch(Exception e)
			{
				// allow strings to slide through here
			}

		}

	}


	/**
	 * Holds the value set with each field error, so the message can describe the microblock in the
	 * value set where a field failed.
	 */
	private class ErrorInformation
	{
		ValueSetIdentifier valueSetIdentifier;
		DisplayedFieldError error;


		public ErrorInformation(ValueSetIdentifier valueSetIdentifier, DisplayedFieldError error)
		{
			this.valueSetIdentifier = valueSetIdentifier;
			this.error = error;
		}
	}

	/**
	 * This special snoop interface just memorizes the displayed fields the editor creates and then at the end walks
	 * through them all and asks the fields if they have any problems.
	 */
	private class ValidatingInteraction extends DisplayedFieldFactoryInteractionAdapter
	{
		private List<ErrorInformation> errors = new ArrayList<ErrorInformation>();
		private List<DisplayedField> fields = new ArrayList<DisplayedField>();

		public ValidatingInteraction()
		{
		}

		/**
		 * Only records the field and returns no UI component. Validation needs the field objects,
		 * not anything drawn.
		 */
		@Override
		public DisplayedField.DisplayedFieldUIInteraction createDisplayedFieldComponent(DisplayedFieldPiece displayedFieldPiece, DisplayedField displayedField, ValueSetIdentifier valueSetIdentifier)
		{
			fields.add(displayedField);
			return null;
		}

		/**
		 * Walks through the list of created fields and validates them.
		 *
		 * @param valueSetIdentifier
		 */
		public void validateFields(ValueSetIdentifier valueSetIdentifier)
		{
			for(DisplayedField displayedField:fields)
			{
				// A null result means the field holds a legal value.
				DisplayedFieldError displayedFieldError = displayedField.validateFieldStandAlone();
				if(displayedFieldError != null)
				{
					ErrorInformation errorInformation = new ErrorInformation(valueSetIdentifier, displayedFieldError);
					errors.add(errorInformation);
				}
			}

			fields.clear();
		}
	}

	/**
	 * This class represents an error on a microblock. It contains a microblock and the value set of the first
	 * DisplayedFieldError found, and always gives the "Property errors exist" message.
	 */
	public class PropertyError extends ErrorHolder
	{
		private Microblock microblock;
		private ValueSetIdentifier valueSetIdentifier;

		/**
		 * errors must hold at least one entry, or get(0) throws. The caller only builds this after
		 * checking that the list is not empty.
		 */
		public PropertyError(ErrorLevel errorLevel, Microblock microblock, MultiblockHeritageStack multiblockHeritageStack, List<ErrorInformation> errors)
		{
			super(errorLevel);
			this.microblock = microblock;
			// only the value set of the first error is used for the message
			ErrorInformation errorInformation = errors.get(0);
			this.valueSetIdentifier = errorInformation.valueSetIdentifier;

			addSource(microblock, multiblockHeritageStack);
		}

		@Override
		public String getMessage(LanguageInfo languageInfo)
		{
			// Only the microblock's description in the first failing value set is shown. The
			// individual field errors are not listed.
			return languageInfo.getText("property-errors-exist", new Object[]{microblock.getShortDescription(valueSetIdentifier)});
		}
	}

	/**
	 * This class represents a WARNING when a notification threshold value is more than half of the buffer size.
	 */
	public class NotificationThresholdWarning extends MicroblockPropertyErrorHolder
	{
		private Microblock microblock;
		private String notificationThreshold;
		private String bufferSize;

		public NotificationThresholdWarning(final String notificationThreshold, final String bufferSize, final Microblock microblock, final Path instancePath, MultiblockHeritageStack multiblockHeritageStack)
		{
			super(ErrorLevel.WARNING);
			this.notificationThreshold = notificationThreshold;
			this.bufferSize = bufferSize;
			this.microblock = microblock;
			addSource(microblock, multiblockHeritageStack);
			// Ties the warning to the notification threshold property passed in by the caller, not
			// only to the microblock.
			addProperty(microblock, instancePath);
		}

		@Override
		public String getMessage(LanguageInfo languageInfo)
		{

			// The text is fixed English built from the raw property strings; languageInfo is not
			// used.
			return "WARNING " + " Write every __ samples ('" + notificationThreshold + "') should be less than 50% of Max samples ('" + bufferSize + "') " +
					" for microblock " + "'" + microblock.getReferenceName() + "'.";
		}

	}

	/**
	 * This class represents an ERROR when a notification threshold value is more than the buffer size.
	 */
	public class NotificationThresholdError extends MicroblockPropertyErrorHolder
	{
		private Microblock microblock;
		private String notificationThreshold;
		private String bufferSize;

		public NotificationThresholdError(final String notificationThreshold, final String bufferSize, final Microblock microblock, final Path instancePath, MultiblockHeritageStack multiblockHeritageStack)
		{
			// FATAL, unlike the warning. The value is only reported when it exceeds the buffer
			// size, so a value equal to it passes.
			super(ErrorLevel.FATAL);
			this.notificationThreshold = notificationThreshold;
			this.bufferSize = bufferSize;
			this.microblock = microblock;
			addSource(microblock, multiblockHeritageStack);
			addProperty(microblock, instancePath);
		}

		@Override
		public String getMessage(LanguageInfo languageInfo)
		{
		return "ERROR " + " Write every __ samples ('" + notificationThreshold + "') must be less than Max samples ('" + bufferSize + "') " +
					" for microblock " + "'" + microblock.getReferenceName() + "'.";

		}


	}

	/**
	 * An editor interaction that ignores all notifications.
	 */
	private class DummyEditorInteraction implements EditorInteraction
	{

		@Override
		public void needsRepainting(DirtyRegion dirtyRegion)
		{
		}

		@Override
		public void editingStopped(DirtyRegion dirtyRegion)
		{
		}
	}

	/**
	 * A modifiable that never reports a modification.
	 */
	private class DummyModifiable implements Modifiable
	{
		@Override
		public boolean isModified()
		{
			return false;
		}

		@Override
		public void setModified(boolean requiresValidation, int changeType)
		{
		}

		@Override
		public int getModifiedType()
		{
			return 0;
		}
	}

	/**
	 * Always reports being locked from the user.
	 */
	private class DummyLockedFromUser implements LockedFromUser
	{

		@Override
		public boolean isLockedFromUser()
		{
			// Always locked, so the editors built for checking are treated as locked from the
			// user.
			return true;
		}
	}

}
