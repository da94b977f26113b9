/*
 * Builds the XHTML for one piece of equipment. An "equipment" document is assembled from the
 * instance's identity attributes, its point list and a copy of its sequence of operation. For
 * predefined equipment, a user-written sequence is appended as well. The result is transformed by
 * a stylesheet chosen from the CSI 2004 flag. The main method is a standalone run that transforms
 * a saved XML file with equipment.xsl.
 */
package com.callazo.salamander.renderer.spec.xhtml;

import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.XMLDocument;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.foundation.project.EquipmentBase;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.project.SequenceOfOperation;
import com.callazo.salamander.foundation.project.xml.writer.PointListWriter;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.dom4j.Document;
import org.dom4j.Element;

public class EquipmentWriter implements PDDConstants {
	public Element write(EquipmentBase equipmentInstance, boolean isCSI2004)
			throws Exception {
		// Defaults the index attribute to 1.
		return write(equipmentInstance, 1, isCSI2004);
	}

	public Element write(EquipmentBase equipmentInstance, int index,
			boolean isCSI2004) throws Exception {
		String styleSheet;
		// True selects equipment_2004.xsl and false selects equipment_1995.xsl; both are resolved
		// in the shared stylesheet directory.
		if (isCSI2004) {
			styleSheet = "equipment_2004.xsl";
		} else {
			styleSheet = "equipment_1995.xsl";
		}
		Element equipmentElement = Dom4JUtility.createDocument("equipment");

		// Every attribute is written as a string; index and quantity go through Integer.toString,
		// so a quantity of 3 becomes qty="3".
		equipmentElement.addAttribute("index", Integer.toString(index));
		equipmentElement.addAttribute("reference_name", equipmentInstance
				.getReferenceName());
		equipmentElement.addAttribute("type", equipmentInstance.getType());
		equipmentElement.addAttribute("name", equipmentInstance
				.getDisplayName());
		String quantityAsString = Integer.toString(equipmentInstance
				.getQuantity());
		equipmentElement.addAttribute("qty", quantityAsString);

		PointList pointListInstance = equipmentInstance.getPoints();
		Element pointListElement = equipmentElement.addElement("pointlist");
		PointListWriter pointListWriter = new PointListWriter(pointListElement,
				pointListInstance);
		pointListWriter.execute();

		SequenceOfOperation sequenceInstance = equipmentInstance
				.getSequenceOfOperation();
		// A deep copy is added so that appending the separator and the user sequence below does
		// not alter the sequence held by the equipment instance.
		Element sequenceElement = sequenceInstance.getSequence().createCopy();
		equipmentElement.add(sequenceElement);

		if (equipmentInstance.isPredefined()
				&& equipmentInstance.hasUserSequenceOfOperation()) {
			// A div holding a br separates the predefined sequence from the user's text in the
			// rendered output.
			Element seperator = sequenceElement.addElement("div");
			seperator.addElement("br");

			SequenceOfOperation userSequenceInstance = equipmentInstance
					.getUserSequenceOfOperation();
			Element userSequenceElement = userSequenceInstance.getSequence()
					.createCopy();
			// Only the first child element of the user sequence is taken. It must be detached from
			// its copied parent before dom4j will accept it under another element.
			Element userDiv = Dom4JUtility.getFirstChild(userSequenceElement);
			sequenceElement.add(userDiv.detach());
		}
		String styleSheetPath = EquipmentBuilderDirectory
				.getStylesheetDirectory()
				+ File.separator
				+ styleSheet;
		Element xhtml = BasicTransformer.transform(equipmentElement,
				styleSheetPath);
		return xhtml;
	}

	/**
	 * Reads an equipment XML file, reserializes its root element to bytes and writes the
	 * equipment.xsl transformation to a file; failures are printed, not thrown.
	 */
	public static void main(String[] args) {
		try {
			FileInputStream fileInputStream = new FileInputStream(
					"c:\\ctrlspecbuilderdb\\java\\test.xml ");
			XMLDocument xmlDoc = new XMLDocument();
			Document equipmentDoc;
			try {
				equipmentDoc = xmlDoc.loadDocument(fileInputStream);
			} finally {
				fileInputStream.close();
			}
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					equipmentDoc.getRootElement().asXML().getBytes());
			FileOutputStream outputStream = new FileOutputStream(
					"C:\\CtrlSpecBuilderDB\\java\\equipment.xml");
			try {
				BasicTransformer
						.transform(
								inputStream,
								outputStream,
								"C:\\CtrlSpecBuilderDB\\java\\webroot\\resource\\xslt\\equipment.xsl");
			} finally {
				outputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
