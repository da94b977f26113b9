package com.callazo.salamander.foundation.modelnumber;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;

import java.util.List;

/**
 * Thrown when a parse file for an equipment definition could not be compiled. The message lists every compile error.
 */
public class ParseFileCompilationException extends Exception {
	EquipmentDef equipmentDef;
	List<String> errorMessages;
	
	/**
	 * The list is stored as passed in, not copied, so later changes to it show up in the message.
	 */
	public ParseFileCompilationException(EquipmentDef equipmentDef, List<String> errorMessages){
		this.equipmentDef = equipmentDef;
		this.errorMessages = errorMessages;
	}
	
	/**
	 * The message is rebuilt on each call. Each error ends with CRLF, so an empty list leaves the
	 * "Compile errors:" header with nothing after it.
	 */
	public String getMessage(){
		String compileErrorsAsString = "";
		for(String errorMessage: errorMessages){
			compileErrorsAsString += (errorMessage + "\r\n");
		}

		// The equipment label is reference name, then major.minor, e.g. "AHU - 2.1".
		return "Could not compile parse file for equipment \"" + equipmentDef.getReferenceName() + " - " + equipmentDef.getMajorVersion() + "." + equipmentDef.getMinorVersion() + "\" \r\n" +
			   "Compile errors: \r\n" + compileErrorsAsString;
	}
}
