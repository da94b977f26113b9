/*
 * Fills the compliance checklist template for one project and writes it to disk. The constructor
 * binds a Document to that template, naming it after the output file without its extension. build
 * then writes the bidders table and the workstations text into named placeholders. Next it applies
 * conditional sections driven by the project settings, clears leftover placeholders and writes the
 * result. build mutates the single document held in the field.
 */
package com.callazo.salamander.renderer.spec.odt.builder;

import com.callazo.green.common.FileHelper;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.types.TemplateName;
import com.callazo.salamander.renderer.spec.odt.ConditionalHandler;
import com.callazo.salamander.renderer.spec.odt.SalOdtDocument;
import com.callazo.salamander.renderer.spec.odt.property.SettingsMap;
import com.callazo.salamander.renderer.spec.odt.writer.BiddersWriter;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Placeholders;
import com.java.ctrlspecbuilder.odt.document.Writer;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;

import java.io.File;

public class ComplianceChecklistBuilder {

	private Document document;
	private Project project;
	private File fileToSaveAs;

	public ComplianceChecklistBuilder(Project project, File fileToSaveAs) {
		this.project = project;
		this.fileToSaveAs = fileToSaveAs;
		// For an output file checklist.odt the document is named checklist; Writer later uses the
		// parent folder as the output directory.
		this.document = new Document(
				FileHelper.getFileNameMinusExtension(fileToSaveAs.getName()),
				new SalOdtDocument(TemplateName.compliance_checklist_template.toString(),
						project.getConnection(), project.getTempFolder()));
	}

	public File build() {
		Settings settings = project.getSettings();
		BiddersWriter biddersWriter = new BiddersWriter();
		// The bidders writer gets the document, the bidders and the settings, plus the table
		// placeholder it writes into.
		biddersWriter.write(document, project.getBidders(), project.getSettings(), getPlaceHolder("BiddersTable"));

		Placeholder workstationsHolder = getPlaceHolder("Workstations");
		workstationsHolder.replace(settings.getWorkStationsProvided());


		ConditionalHandler conditionalHandler = new ConditionalHandler();
		// The conditional pass runs after the placeholders are filled and is driven by flags from
		// the project settings.
		conditionalHandler.processDocument(document, new SettingsMap(settings));
		// Cleanup comes after every writer and the conditional pass, just before writing out.
		document.getPlaceholders().cleanAllUnused();
		return Writer.writeOut(document ,fileToSaveAs.getParentFile());

	}

	/**
	 * Fails fast with the placeholder and template names when the template lacks the placeholder,
	 * so a mismatched template aborts build before anything is written.
	 */
	public Placeholder getPlaceHolder(String placeHolderName) {
		Placeholders placeholders = document.getPlaceholders();
		Placeholder placeholder = placeholders.getPlaceHolder(placeHolderName);
		if(placeholder == null) throw new RuntimeException("Placeholder '" + placeHolderName + "' not found in template '" + document.getName()+"'.");
		return placeholder;
	}


}
