/*
 * Loads one named ODT template from the project's connection and exposes it as a zip inputter, so
 * that documents can be built on it. The constructor fetches the template at once: it copies the
 * stream to a file in the temp folder, opens the inputter on that file, then deletes the file.
 * Each Document made by getDocument shares this one inputter. If the template is missing or
 * loading fails, the inputter stays null.
 */
package com.callazo.salamander.renderer.spec.odt;

import com.callazo.green.common.foundation.serialize.ZipStreamDataInputter;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.DocumentTemplate;

import java.io.File;
import java.io.InputStream;

public class SalOdtDocument implements DocumentTemplate
{

	private SalConnection salConnection;
	private String templateFileName;
	private ZipStreamDataInputter templateZipInputter;
	private File tempDirectory;

	/**
	 * Fields are assigned before initTemplateResource because it reads all three.
	 */
	public SalOdtDocument(String templateName, SalConnection salConnection, File tempDirectory) {
		this.templateFileName = templateName;
		this.salConnection = salConnection;
		this.tempDirectory = tempDirectory;
		this.initTemplateResource();
	}


	@Override
	public ZipStreamDataInputter getDocumentTemplateZipInputter() {
		return this.templateZipInputter;
	}

	@Override
	public Document getDocument(String name) {
		return new Document(name, this);
	}


	public String getTemplateFileName() {
		return templateFileName;
	}

	/**
	 * Any exception is printed and swallowed, so the constructor never fails; callers only see a
	 * null inputter. A null stream skips loading without an error.
	 */
	private void initTemplateResource() {

		try {
			InputStream is = this.salConnection.getTemplate(this.templateFileName, TemplateDef.Type.odt);
			if (is != null) {
				try {
					// The copy goes to the temp folder under the template's own name, for example
					// tempDir/compliance_checklist_template.
					String filePath  = StringUtility.saveToFolder(is, this.tempDirectory.getPath() + File.separator + this.templateFileName, true);
					File templateFile = new File(filePath);
					this.templateZipInputter = new ZipStreamDataInputter(templateFile);
					// The temporary copy is deleted as soon as the inputter is built; nothing
					// later in this class reads it from disk.
					templateFile.delete();
				} finally {
					// The stream is closed even when saving or opening the zip throws.
					is.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
