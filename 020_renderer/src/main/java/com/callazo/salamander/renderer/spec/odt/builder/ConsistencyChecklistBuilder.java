/*
 * Produces the consistency checklist for a project by applying conditional sections driven by the
 * project's rule results. The constructor picks the CSI 2004 or 1995 template from the project
 * settings and binds a Document to it. build then runs a single conditional pass with a
 * RuleResultsMap built from the project. It writes the document into the output file's folder,
 * with no placeholder cleanup.
 */
package com.callazo.salamander.renderer.spec.odt.builder;

import com.callazo.green.common.FileHelper;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.TemplateName;
import com.callazo.salamander.renderer.spec.odt.ConditionalHandler;
import com.callazo.salamander.renderer.spec.odt.SalOdtDocument;
import com.callazo.salamander.renderer.spec.odt.property.BooleanPropertyMap;
import com.callazo.salamander.renderer.spec.odt.property.RuleResultsMap;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Writer;

import java.io.File;

public class ConsistencyChecklistBuilder {

	private Document document;
	private Project project;
	private File fileToSaveAs;

	public ConsistencyChecklistBuilder(Project project, File fileToSaveAs) {
		this.project = project;
		this.fileToSaveAs = fileToSaveAs;
		// getDocument reads project and fileToSaveAs, so both must be assigned first.
		this.document = getDocument();
	}

	public File build() {

		// Rule results from the project act as the true/false properties that decide which
		// conditional sections stay.
		BooleanPropertyMap booleanPropertyMap = new RuleResultsMap(project);
		ConditionalHandler conditionalHandler = new ConditionalHandler();
		conditionalHandler.processDocument(document, booleanPropertyMap);
		// The file name comes from the document name set in the constructor, and the directory
		// from fileToSaveAs.
		return Writer.writeOut(document ,fileToSaveAs.getParentFile());

	}

	/**
	 * The settings flag is read once, at construction; a later change to the setting does not
	 * switch the template.
	 */
	private Document getDocument() {
		if(project.getSettings().isCsi2004Format()) {
			return new Document(
					FileHelper.getFileNameMinusExtension(fileToSaveAs.getName()),
					new SalOdtDocument(TemplateName.consistency_checklist_template_2004.toString(),
							project.getConnection(), project.getTempFolder()));
		} else {
			return new Document(
					FileHelper.getFileNameMinusExtension(fileToSaveAs.getName()),
					new SalOdtDocument(TemplateName.consistency_checklist_template_1995.toString(),
							project.getConnection(), project.getTempFolder()));
		}
	}


}
