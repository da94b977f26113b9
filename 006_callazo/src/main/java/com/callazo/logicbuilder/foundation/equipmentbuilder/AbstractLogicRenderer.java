/*
 * Implements the renderer API on top of a Foundation. initialize stores the foundation and the
 * localization object, builds the trend historian and a LogicRendererUtility, and does this only
 * once; the open, compile, validate and localizer calls all build on what it sets. Compiling opens
 * a source, prepares it with setupControlProgram, validates it, and only when no fatal errors
 * appear does it set the generic flag and classification, run trend historian processing and write
 * the native compiled file. The create methods return null before initialization, while most other
 * methods dereference the fields initialize sets, so a subclass must call it first.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.CJException;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.salamander.i18n.SymbolLocalizer;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.SourceFileSizeReducerService;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.salamander.common.renderer.ControlProgramDescriptor;
import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.RenderError;
import com.callazo.salamander.common.renderer.RenderErrorInstance;
import com.callazo.salamander.foundation.connection.SalEquipmentException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractLogicRenderer implements LogicRendererAPI
{

	/**
	 * Stays null until initialize runs, and that null check is also what makes initialization
	 * happen only once.
	 */
	private Foundation foundation;

	private InternationalizationLord internationalizationLord;

	/**
	 * Built in initialize from the same localization object and service director the rest of the
	 * class uses; it is null before then.
	 */
	protected LogicRendererUtility logicRendererUtility;

	private SerializationContext serializationContext;

	/**
	 * Static, so one instance serves every renderer in the process; the first initialize of each
	 * new renderer replaces it. If construction throws, the field keeps whatever value it had
	 * before, which is null if no construction has succeeded.
	 */
	private static EnableTrendHistorian enableTrendHistorian;


	public AbstractLogicRenderer(SerializationContext serializationContext)
	{
		this.serializationContext = serializationContext;
	}


	/**
	 * Only the first call has any effect; later calls, even with a different foundation, leave the
	 * existing state untouched.
	 */
	protected void initialize(Foundation foundation, InternationalizationLord internationalizationLord)
	{
		if (this.foundation == null)
		{
			this.foundation = foundation;
			this.internationalizationLord = internationalizationLord;

			setupTrendHistorian();

			logicRendererUtility = new LogicRendererUtility(internationalizationLord, foundation.getServiceDirector());
		}
	}


	@Override
	abstract public String getRendererName();


	/**
	 * Lets tests hand in a prepared Foundation. Declared here and not in LogicRendererAPI, whose
	 * library cannot see Foundation.
	 */
	abstract public void initializeForTesting(Foundation foundation, InternationalizationLord internationalizationLord);


	@Override
	public ControlProgramDescriptor createNewControlProgram()
	{
		// Before initialize there is no foundation, so both create methods answer null instead of
		// building a descriptor.
		if (foundation != null)
		{
			// "EquipmentBuilder" sits in the argument position where the named overload passes
			// createdBy.
			return new ControlProgramDescriptorInstance(foundation, internationalizationLord.getCurrentApplicationLanguageInfo(), "EquipmentBuilder",
					internationalizationLord, serializationContext);
		}
		return null;
	}


	@Override
	public ControlProgramDescriptor createNewControlProgram(String controlProgramName, String createdBy)
	{
		if (foundation != null)
		{
			return new ControlProgramDescriptorInstance(foundation, internationalizationLord.getCurrentApplicationLanguageInfo(), createdBy,
					internationalizationLord, controlProgramName, serializationContext);
		}
		return null;
	}


	@Override
	public ControlProgramDescriptor openControlProgram(File file) throws SalEquipmentException
	{
		// The utility throws SalEquipmentException when reading produced fatal errors, and returns
		// null when no program was read; that null is passed on to the caller.
		ControlProgram controlProgram = logicRendererUtility.openControlProgram(file, serializationContext);
		if (controlProgram == null)
		{
			return null;
		}
		return new ControlProgramDescriptorInstance(foundation, internationalizationLord.getCurrentApplicationLanguageInfo(), internationalizationLord,
				controlProgram, serializationContext);
	}


	@Override
	public ControlProgramDescriptor openControlProgram(InputStream equpmentInputStream)
	{
		// This path reads only the native compiled format. The utility catches its own exceptions
		// and returns null, so no exception reaches the caller here.
		ControlProgram controlProgram = logicRendererUtility.openControlProgram(equpmentInputStream, serializationContext);

		if (controlProgram == null)
		{
			return null;
		}
		return new ControlProgramDescriptorInstance(foundation, internationalizationLord.getCurrentApplicationLanguageInfo(), internationalizationLord,
				controlProgram, serializationContext);
	}


	/**
	 * Failures are printed and swallowed so that initialize still goes on to build the
	 * LogicRendererUtility.
	 */
	private void setupTrendHistorian()
	{
		try
		{
			enableTrendHistorian = new EnableTrendHistorian(internationalizationLord, foundation.getServiceDirector());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Runs the validation service and keeps only the FATAL entries, adding each ErrorHolder
	 * directly as a RenderError. For example, one warning and two fatal errors give a two-element
	 * list. An empty result is what the compile methods treat as success.
	 */
	private List<RenderError> validateControlProgram(ControlProgram controlProgram)
	{
		List<RenderError> renderErrors = new ArrayList<RenderError>();

		ErrorList errorList = new ErrorList();
		ServiceDirector serviceDirector = foundation.getServiceDirector();
		ValidationService validationService = serviceDirector.getService(ValidationService.class);
		validationService.validateImmediately(controlProgram, errorList);

		// When there are no fatal errors the scan is skipped and the empty list is returned.
		if (errorList.hasFatalErrors())
		{
			Iterator<ErrorHolder> iterator = errorList.iterator();
			while (iterator.hasNext())
			{
				ErrorHolder errorHolder = iterator.next();
				if (errorHolder.getErrorLevel() == ErrorLevel.FATAL)
				{
					renderErrors.add(errorHolder);
				}
			}
		}
		return renderErrors;
	}


	/**
	 * Returns a single message when the file cannot be opened or reads as null, and otherwise
	 * returns the fatal validation errors. An empty list means the compiled file was written.
	 */
	@Override
	public List<RenderError> compile(File eiwFile, File equipmentFile, boolean isDotLogic, boolean isMetric, boolean isGeneric, String alternateIcon,
			EquipmentClassification rendererCompileType, String createdBy)
	{
		ControlProgram controlProgram = null;

		try
		{
			controlProgram = logicRendererUtility.openControlProgram(eiwFile, serializationContext);
		}
		catch (SalEquipmentException e)
		{
			return Collections.<RenderError>singletonList(new RenderErrorInstance(e.getMessage()));
		}
		if (controlProgram == null)
		{
			return Collections.<RenderError>singletonList(new RenderErrorInstance("Unable to open '" + eiwFile.getAbsolutePath() + "'."));
		}

		// Setup runs before validation, so locking, the metric setting, creator and icon are
		// already in place when the program is checked.
		logicRendererUtility.setupControlProgram(controlProgram, isMetric, alternateIcon, createdBy);

		List<RenderError> renderErrors = validateControlProgram(controlProgram);

		// The equipment file is written only when validation found no fatal errors.
		if (renderErrors.isEmpty())
		{
			compileInternal(controlProgram, isGeneric, rendererCompileType, equipmentFile, createdBy);
		}

		return renderErrors;
	}


	@Override
	public List<RenderError> compile(InputStream eiwInputStream, File equipmentFile, boolean isDotLogic, boolean isMetric, boolean isGeneric,
			String alternateIcon, EquipmentClassification rendererCompileType, String createdBy)
	{
		// The program name is the equipment file's name without its extension, so "AHU1.equipment"
		// yields "AHU1". The stream is read as an Eikon buffer.
		String fileName = Utility.getFileNameMinusExtension(equipmentFile.getName());
		ControlProgram controlProgram = logicRendererUtility.openEikonInputStream(eiwInputStream, fileName);

		logicRendererUtility.setupControlProgram(controlProgram, isMetric, alternateIcon, createdBy);

		List<RenderError> renderErrors = validateControlProgram(controlProgram);

		if (renderErrors.isEmpty())
		{
			compileInternal(controlProgram, isGeneric, rendererCompileType, equipmentFile, createdBy);
		}

		return renderErrors;
	}


	/**
	 * The generic flag and the classification are set before trend historian processing, so that
	 * processing sees the final values.
	 */
	private void compileInternal(ControlProgram controlProgram, boolean isGeneric, EquipmentClassification equipmentClassification, File equipmentFile,
			String createdBy)
	{
		controlProgram.setGeneric(isGeneric);
		controlProgram.setEquipmentClassification(equipmentClassification);

		enableTrendHistorian.processControlProgram(controlProgram);

		logicRendererUtility.saveToNativeCompiledFormat(controlProgram, equipmentFile, createdBy);
	}


	/**
	 * Returns false when the file cannot be read, reads as null, or validates with any fatal
	 * error. Unlike compile, it does not call setupControlProgram, but it still sets the
	 * classification and runs trend processing before validating.
	 */
	@Override
	public boolean validate(File file, EquipmentClassification equipmentClassification)
	{
		ControlProgram controlProgram = null;

		try
		{
			controlProgram = logicRendererUtility.openControlProgram(file, serializationContext);
			if (controlProgram == null)
			{
				return false;
			}
			controlProgram.setEquipmentClassification(equipmentClassification);
			enableTrendHistorian.processControlProgram(controlProgram);
		}
		catch (SalEquipmentException e)
		{
			return false;
		}

		ValidationService validationService = foundation.getServiceDirector().getService(ValidationService.class);
		ErrorList mistakeDestinationList = new ErrorList();
		validationService.validateImmediately(controlProgram, mistakeDestinationList);
		return !mistakeDestinationList.hasFatalErrors();
	}


	@Override
	public SymbolLocalizer createSymbolLocalizer()
	{
		// Each call builds a new localizer from the utility, the localization object, the service
		// director, the serialization context and the foundation's application context.
		return new LogicSymbolLocalizer(logicRendererUtility, internationalizationLord, foundation.getServiceDirector(), serializationContext,
				foundation.getApplicationContext());
	}


	@Override
	public void shutdown()
	{
		// Shutdown only writes a log line.
		Utility.logMessage(Foundation.getFileLogger(), "LogicRender '" + this.getRendererName() + "' shutting down");
	}


	/**
	 * Inflates the original file into the new file through SourceFileSizeReducerService. The
	 * callback below turns a wrong file type, an invalid signature or an unknown error into a
	 * RuntimeException.
	 */
	@Override
	public void renameEquipment(final File originalFile, File newFile) throws CJException
	{
		final SourceFileSizeReducerService sourceFileSizeReducerService = foundation.getServiceDirector()
				.getService(SourceFileSizeReducerService.class);
		sourceFileSizeReducerService.inflate(originalFile, newFile, internationalizationLord.getCurrentApplicationLanguageInfo(), internationalizationLord,
				new SourceFileInflatorDeflatorInteraction()
				{
					@Override
					public void reportFileIsNotCorrectType(File sourceFile)
					{
						throw new RuntimeException("Not a " + foundation.getApplicationContext().getApplicationName() + " file '"
								+ sourceFile.getAbsolutePath() + "'.");
					}


					@Override
					public void reportFileSignatureIsInvalid(File sourceFile)
					{
						throw new RuntimeException("Invalid file signature: '" + sourceFile.getAbsolutePath() + "'.");
					}


					@Override
					public boolean shouldOverwriteFile(File outputFile)
					{
						// Answering true means an existing target file is overwritten without a
						// prompt.
						return true;
					}


					@Override
					public void reportUnknownError(Exception e)
					{
						// Reuses the wrong-type message, naming the original file, and does not
						// attach the caught exception.
						throw new RuntimeException("Not a " + foundation.getApplicationContext().getApplicationName() + " file '"
								+ originalFile.getAbsolutePath() + "'.");
					}
				});
	}
}
