/*
 * Turns a project's building codes into XHTML by filling a new "codes" document through the
 * foundation writer and transforming it with building_codes.xsl.
 */
package com.callazo.salamander.renderer.spec.xhtml;

import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.io.File;

import org.dom4j.Element;

public class BuildingCodesWriter implements PDDConstants {

	public Element write(BuildingCodes codesInstance, boolean isBacnet)
			throws Exception {
		Element xml = Dom4JUtility.createDocument("codes");
		// Fully qualified because it shares this class's simple name; isBacnet is handed to it
		// unchanged and is not read anywhere else in this class.
		com.callazo.salamander.foundation.project.xml.writer.BuildingCodesWriter writer = new com.callazo.salamander.foundation.project.xml.writer.BuildingCodesWriter(
				xml, codesInstance, isBacnet);
		writer.execute();
		String styleSheetPath = EquipmentBuilderDirectory
				.getStylesheetDirectory()
				+ File.separator
				+ "building_codes.xsl";
		return BasicTransformer.transform(xml, styleSheetPath);
	}
}
