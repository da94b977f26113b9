/*
 * Renders the sequence points template for a list of equipment or for one equipment item. Each
 * build call creates a new Document on that template and passes it to an EquipmentWriter. It then
 * writes the file into the destination's folder, named after the destination file. The builder
 * holds no state between calls.
 */
package com.callazo.salamander.renderer.spec.odt.builder;

import com.callazo.green.common.FileHelper;
import com.callazo.salamander.foundation.project.EquipmentBase;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.TemplateName;
import com.callazo.salamander.renderer.spec.odt.SalOdtDocument;
import com.callazo.salamander.renderer.spec.odt.writer.EquipmentWriter;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Writer;

import java.io.File;
import java.util.List;

public class SequencePointsBuilder {

	public File build(List<EquipmentBase> equipmentList, File destinationFile) {

		// The first element supplies the project, and so the connection and temp folder, for the
		// whole list. An empty list throws IndexOutOfBoundsException here.
		Project project = equipmentList.get(0).getProject();
		Document document = new Document(
				FileHelper.getFileNameMinusExtension(destinationFile.getName()),
				new SalOdtDocument(TemplateName.sequence_points_template.toString(),
						project.getConnection(), project.getTempFolder()));

		EquipmentWriter equipmentWriter = new EquipmentWriter(document);
		// The list overload calls write with false.
		equipmentWriter.write(equipmentList, false);

		return Writer.writeOut(document ,destinationFile.getParentFile());
	}

	/**
	 * This overload takes the connection from the equipment itself and only the temp folder from
	 * its project.
	 */
	public File build(EquipmentBase equipment, File destinationFile) {

		Document document = new Document(
				FileHelper.getFileNameMinusExtension(destinationFile.getName()),
				new SalOdtDocument(TemplateName.sequence_points_template.toString(),
						equipment.getConnection(), equipment.getProject().getTempFolder()));

		EquipmentWriter equipmentWriter = new EquipmentWriter(document);
		// This overload calls the single-item write method on one equipment item.
		equipmentWriter.write(equipment);

		return Writer.writeOut(document ,destinationFile.getParentFile());
	}



}
