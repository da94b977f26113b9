/*
 * Builds the full specification document for a project from the CSI 2004 or 1995 template, chosen
 * at construction from the settings. build runs a fixed sequence of writers into named
 * placeholders: project info, three product lists, related sections, bidders and codes. It then
 * applies settings-driven conditional sections, adds equipment content, clears leftover
 * placeholders and writes the file. The order matters. Equipment content is added after the
 * conditional pass, so that pass never processes it. A missing placeholder throws before anything
 * is written to disk.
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
import com.callazo.salamander.renderer.spec.odt.writer.CodesAndStandardsWriter;
import com.callazo.salamander.renderer.spec.odt.writer.EquipmentSectionIncludesWriter;
import com.callazo.salamander.renderer.spec.odt.writer.EquipmentWriter;
import com.callazo.salamander.renderer.spec.odt.writer.ProductsWriter;
import com.callazo.salamander.renderer.spec.odt.writer.ProjectInfoWriter;
import com.callazo.salamander.renderer.spec.odt.writer.RelatedSectionsWriter;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Placeholders;
import com.java.ctrlspecbuilder.odt.document.Writer;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;

import java.io.File;

public class SpecificationBuilder {

	private Document document;
	private Project project;
	private File fileToSaveAs;

	public SpecificationBuilder(Project project, File fileToSaveAs) {
		this.project = project;
		this.fileToSaveAs = fileToSaveAs;
		// getDocument reads project and fileToSaveAs, so they are assigned first.
		this.document = this.getDocument();
	}



	public File build() {

		Settings settings = project.getSettings();

		ProjectInfoWriter projectInfoWriter = new ProjectInfoWriter();
		projectInfoWriter.write(document, settings);

		// The format flag is read once and passed to each writer that formats differently for CSI
		// 2004.
		boolean isCsi2004 = settings.isCsi2004Format();

		ProductsWriter productsWriter =new ProductsWriter();
		// Each product category is fetched by key and written to its own placeholder. A missing
		// placeholder aborts build through getPlaceHolder.
		productsWriter.write(document, project.getProducts("products_furnished_not_installed") , isCsi2004, this.getPlaceHolder("ProductsFurnishedNotInstalled"));
		productsWriter.write(document, project.getProducts("products_installed_not_furnished"), isCsi2004, this.getPlaceHolder("ProductsInstalledNotFurnished"));
		// Products that are neither furnished nor installed go into the ProductsIntegrated
		// placeholder.
		productsWriter.write(document, project.getProducts("products_not_furnished_not_installed"), isCsi2004, this.getPlaceHolder("ProductsIntegrated"));

		RelatedSectionsWriter relatedSectionsWriter = new RelatedSectionsWriter();
		relatedSectionsWriter.write(document, project.getRelatedSections(), isCsi2004, this.getPlaceHolder("RelatedSections"));

		BiddersWriter biddersWriter = new BiddersWriter();
		biddersWriter.write(document, project.getBidders(), project.getSettings(), this.getPlaceHolder("BiddersTable"));


		CodesAndStandardsWriter codesAndStandardsWriter= new CodesAndStandardsWriter();
		codesAndStandardsWriter.write(document, project.getCodes(), this.getPlaceHolder("CodesAndStandards"));


		ConditionalHandler conditionalHandler = new ConditionalHandler();
		// The conditional pass runs only over what has been written so far. Sections that the
		// writers below add are not evaluated by it.
		conditionalHandler.processDocument(document, new SettingsMap(settings));

		// Only the 2004 template gets section-include entries for the equipment; the 1995 path
		// skips this writer entirely.
		if(isCsi2004) { // section includes
			EquipmentSectionIncludesWriter equipmentSectionIncludesWriter = new EquipmentSectionIncludesWriter(document);
			equipmentSectionIncludesWriter.write(project.getEquipmentList());
		}

		EquipmentWriter equipmentWriter = new EquipmentWriter(document);
		// Unlike the sequence points builder, this call passes true.
		equipmentWriter.write(project.getEquipmentList(), true);

		// Cleanup runs after every writer, so it sees the final set of filled placeholders.
		document.getPlaceholders().cleanAllUnused();
		return Writer.writeOut(document ,fileToSaveAs.getParentFile());

	}

	/**
	 * Throws a RuntimeException naming the placeholder and the template document rather than
	 * returning null, so writers never receive a null target.
	 */
	public Placeholder getPlaceHolder(String placeHolderName) {
		Placeholders placeholders = document.getPlaceholders();
		Placeholder placeholder = placeholders.getPlaceHolder(placeHolderName);
		if(placeholder == null) throw new RuntimeException("Placeholder '" + placeHolderName + "' not found in template '" + document.getName()+"'.");
		return placeholder;
	}

	/**
	 * Both branches differ only in the template name; the document name is the output file name
	 * without its extension.
	 */
	private Document getDocument() {
		if(project.getSettings().isCsi2004Format()) {
			return new Document(
					FileHelper.getFileNameMinusExtension(fileToSaveAs.getName()),
					new SalOdtDocument(TemplateName.spec_template_2004.toString(),
							project.getConnection(), project.getTempFolder()));
		} else {
			return new Document(
					FileHelper.getFileNameMinusExtension(fileToSaveAs.getName()),
					new SalOdtDocument(TemplateName.spec_template_1995.toString(),
							project.getConnection(), project.getTempFolder()));
		}
	}


}
