/*
 * Wraps the serialization and setup services that renderers need. It reads control programs from
 * files, from streams in native compiled form, and from Eikon buffers, prepares them for
 * compiling, and writes the native compiled format. It looks up each serializer or service from
 * the ServiceDirector on every call. The file reader turns fatal read errors into exceptions,
 * while the stream readers print exceptions and return null.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.BufferSerializationService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.connection.SalEquipmentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class LogicRendererUtility
{

	private InternationalizationLord internationalizationLord;


	private ServiceDirector serviceDirector;


	public LogicRendererUtility(InternationalizationLord internationalizationLord, ServiceDirector serviceDirector)
	{
		this.internationalizationLord = internationalizationLord;
		this.serviceDirector = serviceDirector;
	}


	/**
	 * The file type is detected from among the three allowed serializers. When any fatal error is
	 * recorded, the localized message of the error list's first entry becomes the exception text.
	 */
	public ControlProgram openControlProgram(File fileToOpen, SerializationContext serializationContext) throws SalEquipmentException
	{
		EquipmentBuilderSerializeInUnknownInteraction serializeInUnknownInteraction = new EquipmentBuilderSerializeInUnknownInteraction(fileToOpen,
				internationalizationLord.getCurrentApplicationLanguageInfo());
		Class[] allowedSerializers = new Class[]
		{ NativeSerializer.class, NativeCompiledSerializer.class, XeikonSerializer.class };

		ControlProgram controlProgram = serviceDirector.getService(FileSerializationService.class)
				.serializeInUnknownFileType(allowedSerializers, internationalizationLord.getCurrentApplicationLanguageInfo(), false,
						serializeInUnknownInteraction, internationalizationLord, serializationContext);

		if (serializeInUnknownInteraction.getErrorList().hasFatalErrors())
		{
			throw new SalEquipmentException(
					serializeInUnknownInteraction.getErrorList().get(0).getMessage(internationalizationLord.getCurrentApplicationLanguageInfo()));
		}
		if (controlProgram == null)
		{
			return null;
		}
		return controlProgram;
	}


	/**
	 * The stream is copied into a temporary file because the native compiled serializer reads from
	 * a File. Only that one format is accepted here.
	 */
	public ControlProgram openControlProgram(InputStream equpmentInputStream, SerializationContext serializationContext)
	{
		File file = null;
		try
		{
			byte[] buffer = StringUtility.getBytesFromInputStream(equpmentInputStream);
			file = File.createTempFile("deleteme", ".logicsymbol");
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			try
			{
				fileOutputStream.write(buffer);
			}
			finally
			{
				fileOutputStream.close();
			}

			NativeCompiledSerializer nativeCompiledSerializer = serviceDirector.getService(FileSerializationService.class)
					.getSerializerForClass(NativeCompiledSerializer.class);

			ErrorList mistakeDestinationList = new ErrorList();

			EquipmentBuilderSerializeInFileInteraction serializeInFileInteraction = new EquipmentBuilderSerializeInFileInteraction(
					internationalizationLord.getCurrentApplicationLanguageInfo(), mistakeDestinationList);

			ControlProgram controlProgram = nativeCompiledSerializer.serializeInSpecificFile(file, false, serializeInFileInteraction, internationalizationLord,
					serializationContext);
			// The finally block deletes the file again on every path, including exceptions; a
			// second delete of a file that is already gone simply returns false.
			file.delete();
			return controlProgram;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (file != null)
			{
				file.delete();
			}
		}

		return null;
	}


	/**
	 * Reads the whole stream into memory and parses it with the Xeikon buffer serializer, naming
	 * the program after equipmentFileName. It returns null on fatal errors, on a null result, or
	 * on any exception.
	 */
	public ControlProgram openEikonInputStream(InputStream eiwInputStream, String equipmentFileName)
	{
		try
		{
			byte[] eiwBuffer = StringUtility.getBytesFromInputStream(eiwInputStream);

			ErrorList mistakeDestinationList = new ErrorList();

			EquipmentBuilderSerializeInBufferInteraction equipmentBuilderSerializeInBufferInteraction = new EquipmentBuilderSerializeInBufferInteraction(
					internationalizationLord.getCurrentApplicationLanguageInfo(), mistakeDestinationList);

			XeikonSerializer xeikonSerializer = serviceDirector.getService(BufferSerializationService.class).getSerializerForClass(XeikonSerializer.class);
			ControlProgram controlProgram = xeikonSerializer.serializeInFromBuffer(eiwBuffer, equipmentFileName, false,
					equipmentBuilderSerializeInBufferInteraction, internationalizationLord, internationalizationLord.getCurrentApplicationLanguageInfo());

			if (mistakeDestinationList.hasFatalErrors())
			{
				return null;
			}

			if (controlProgram != null)
			{
				return controlProgram;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * The destination's extension and case are corrected first, so the file actually written may
	 * differ from destinationFile. The method returns true when the write recorded no fatal
	 * errors.
	 */
	public boolean saveToNativeCompiledFormat(ControlProgram controlProgram, File destinationFile, String lastEditedBy)
	{
		SerializeOutNativeFileInteraction nativeOutSerializerInteraction = new SerializeOutNativeFileInteraction(controlProgram,
				internationalizationLord.getCurrentApplicationLanguageInfo());
		NativeCompiledSerializer nativeCompiledSerializer = serviceDirector.getService(FileSerializationService.class)
				.getSerializerForClass(NativeCompiledSerializer.class);
		File outputFile = nativeCompiledSerializer.ensureFileHasCorrectExtensionAndCase(destinationFile);
		nativeCompiledSerializer.serializeOutToSpecificFile(outputFile, controlProgram, nativeOutSerializerInteraction, internationalizationLord,
				lastEditedBy);
		return !nativeOutSerializerInteraction.hasFatalErrors();
	}


	/**
	 * A null program is ignored. Otherwise the program is locked, and the default value set is
	 * switched to metric or not. createdBy becomes both the creator and the last editor, and
	 * alternateIcon is turned into an equipment icon.
	 */
	public void setupControlProgram(ControlProgram controlProgram, boolean isMetric, String alternateIcon, String createdBy)
	{

		if (controlProgram == null)
		{
			return;
		}

		LockedControlProgramService lockedControlProgramService = serviceDirector.getService(LockedControlProgramService.class);
		lockedControlProgramService.changeLockState(controlProgram, true);

		ValueSetService valueSetService = serviceDirector.getService(ValueSetService.class);
		valueSetService.setMetricForDefaultValueSet(controlProgram, isMetric, internationalizationLord.getCurrentApplicationLanguageInfo());

		controlProgram.setCreatedBy(createdBy);
		controlProgram.setLastEditedBy(createdBy);

		EquipmentIconUtility.EquipmentIcon equipmentIcon = EquipmentIconUtility.getEquipmentIcon(alternateIcon);
		controlProgram.setAlternateEquipmentIcon(equipmentIcon);
	}
}
