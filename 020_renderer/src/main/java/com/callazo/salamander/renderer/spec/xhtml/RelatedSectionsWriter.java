/*
 * Renders the related sections to XHTML by filling a new "relatedsections" document through the
 * foundation writer and transforming it with sections.xsl. The stylesheet name does not match the
 * root element name.
 */
package com.callazo.salamander.renderer.spec.xhtml;

import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.io.File;

import org.dom4j.Element;

public class RelatedSectionsWriter implements PDDConstants {

	
	public Element write(RelatedSections sectionsInstance, String version) throws Exception {
		Element xml = Dom4JUtility.createDocument("relatedsections");
		com.callazo.salamander.foundation.project.xml.writer.RelatedSectionsWriter writer = new com.callazo.salamander.foundation.project.xml.writer.RelatedSectionsWriter(xml, sectionsInstance);

		// Set the version before execute so the write uses it; the string is passed on without any
		// check here.
		writer.setVersionToWrite(version);
		writer.execute();
		String styleSheetPath = EquipmentBuilderDirectory.getStylesheetDirectory() + File.separator + "sections.xsl";
		return BasicTransformer.transform(xml, styleSheetPath);

	}
}
