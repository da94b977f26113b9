/*
 * Builds one XML specification tree for a project and renders it as HTML. getSpecAsHTMLStream
 * loads a root template for the 2004 or 1995 format. It then calls the add methods in a fixed
 * order, and each appends its part under the root's "userdata" child. Most add methods catch and
 * log their own exceptions, so a failing part is left out and assembly goes on. addGlossary and
 * addAbbreviations let failures escape, which ends the call before any output is written.
 * transformToHtml runs last, on the finished tree.
 */
package com.callazo.salamander.renderer.spec.word;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.common.transformer.BasicTransformerException;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.project.xml.writer.SettingsWriter;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.renderer.spec.xhtml.BiddersWriter;
import com.callazo.salamander.renderer.spec.xhtml.BuildingCodesWriter;
import com.callazo.salamander.renderer.spec.xhtml.EquipmentWriter;
import com.callazo.salamander.renderer.spec.xhtml.ProductsWriter;
import com.callazo.salamander.renderer.spec.xhtml.RelatedSectionsWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class SpecAssembler
	implements PDDConstants
{
	private static final CJTrace trace = new CJTrace(SpecAssembler.class);

/**
 * Assembles the spec (1995 or 2004 format, depending on the project settings)
 * and writes it as HTML.
 * @param project the Project structure
 * @param outputStream the output stream that will store the HTML
 * @param showHighlights whether the highlights section is included
 */
 
public void getSpecAsHTMLStream(Project project, OutputStream outputStream, boolean showHighlights)
	throws Exception
{
	// Root of the tree under assembly; every add method looks up its "userdata" child.
	Element specRoot;

	// The same format flag also picks the 2004 or 1995 template in addPart1General,
	// addPart2Products, addPart3Execution and TableOfContents, so all parts match the root.
	if (project.getSettings().isCsi2004Format())
		specRoot = project.getConnection().getXmlTemplate("ashrae_spec_2004");
	else
		specRoot = project.getConnection().getXmlTemplate("ashrae_spec_1995");

	// The call order sets the order of children under "userdata": the table of contents comes
	// first, and the glossary and abbreviations come last.
	addTableOfContents(project, specRoot);
	addSettings(project, specRoot);
	// When showHighlights is false, no highlights element is added at all.
	if (showHighlights)
		addHighlights(project, specRoot);
	addBidders(project, specRoot);
	addBuildingCodes(project, specRoot);
	addProducts(project, specRoot);
	addSections(project, specRoot);
	addPart1General(project, specRoot);
	addPart2Products(project, specRoot);
	addPart3Execution(project, specRoot);
	// Only 2004 specs get the header, and it is added before addEquipment so it comes before the
	// "equipmentsection" element.
	if (project.getSettings().isCsi2004Format())
		addEquipmentHeader(project, specRoot);
	addEquipment(project, specRoot);
	addEquipmentSummary(project, specRoot);
	addGlossary(project, specRoot);
	addAbbreviations(project, specRoot);
	// The transform runs only after every part has been added, because the stylesheet sees the
	// tree as it stands at this point.
	transformToHtml(specRoot, outputStream);

}

private void addTableOfContents(Project project, Element ashraeSpec)
{
	// The lookup sits outside the try, but a missing "userdata" would only fail at the add below,
	// inside the try.
	Element userDataElement = ashraeSpec.element("userdata");
	try
		{
		// The TableOfContents constructor keeps its own load error and getDocumentTOC rethrows it,
		// so a failed TOC is logged here and left out of the tree.
		TableOfContents toc = new TableOfContents(project);
		Element docToc = toc.getDocumentTOC();
		userDataElement.add(docToc);
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addTableOfContents().  " +
			e.getMessage());
		}
}

/**
 * Adds settings section to <ashrae_spec/> structure.
 */
 
private void addSettings(Project project, Element ashraeSpec)
{
	try
		{
		Element userDataElement = ashraeSpec.element("userdata");
		// The settings element is attached before the writer runs, so a writer failure leaves it
		// in the tree empty or partly filled.
		Element settingsElement = userDataElement.addElement("settings");
		Settings settingsInstance = project.getSettings();
		SettingsWriter writer = new SettingsWriter(settingsElement,settingsInstance);
		writer.execute();
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addSettings().  " +
			e.getMessage());
		}
}

/**
 * Adds <highlights/> section to <ashrae_spec/> structure.
 */
 
private void addHighlights(Project project, Element ashraeSpec) {

	Element userDataElement = ashraeSpec.element("userdata");
	Element highlightElement;
	try
		{
		// The template element is added directly, without the copy that addGlossary makes.
		highlightElement = project.getConnection().getXmlTemplate("highlights");
		userDataElement.add(highlightElement);
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addHighlights().  " +
			e.getMessage());
		}
}

private void addBidders(Project project, Element ashraeSpec)
{
	try
		{
		Element userDataElement = ashraeSpec.element("userdata");
		Bidders bidders = project.getBidders();
		BiddersWriter writer = new BiddersWriter();
		Element xhtml = writer.write(bidders);
		userDataElement.add(xhtml);
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addBidders().  " +
			e.getMessage());
		}
}

private void addBuildingCodes(Project project, Element ashraeSpec)
{
	try
		{
		Element userDataElement = ashraeSpec.element("userdata");
		BuildingCodes codes = project.getCodes();
		BuildingCodesWriter writer = new BuildingCodesWriter();
		// The BACnet setting is passed so the writer can vary the codes output.
		Element xhtml = writer.write(codes,project.getSettings().isBacnet());
		userDataElement.add(xhtml);
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addBuildingCodes().  " +
			e.getMessage());
		}
}

private void addProducts(Project project, Element ashraeSpec)
{
	ProductsWriter writer = new ProductsWriter();
	try
		{
		Element userDataElement = ashraeSpec.element("userdata");
		// The three product groups share one try, so if the second fails, the first stays in the
		// tree and the third is skipped.
		Products product = project.getProducts("products_furnished_not_installed");
		// The spec version is passed with each group, and the same writer instance serves all
		// three.
		Element xhtml = writer.write(product,project.getSpecVersion());
		userDataElement.add(xhtml);
		product = project.getProducts("products_installed_not_furnished");
		xhtml = writer.write(product,project.getSpecVersion());
		userDataElement.add(xhtml);
		product = project.getProducts("products_not_furnished_not_installed");
		xhtml = writer.write(product,project.getSpecVersion());
		userDataElement.add(xhtml);
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addProducts().  " +
			e.getMessage());
		}
}

private void addSections(Project project, Element ashraeSpec)
{
	Element userDataElement = ashraeSpec.element("userdata");
	try
		{
		RelatedSections sections = project.getRelatedSections();
		RelatedSectionsWriter writer = new RelatedSectionsWriter();
		Element xhtml = writer.write(sections,project.getSpecVersion());
		userDataElement.add(xhtml);
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addSections().  " +
			e.getMessage());
		}
}

private void addPart1General(Project project, Element ashraeSpec) {

	try
	
		{
		Element userDataElement = ashraeSpec.element("userdata");
		// The wrapper is attached before the template is fetched, so a failed lookup leaves an
		// empty "part_1_general" element; parts 2 and 3 behave the same way.
		Element part1Element = userDataElement.addElement("part_1_general");
		String templateName;
		if (project.getSettings().isCsi2004Format())
			templateName = "part_1_general_2004";
		else
			templateName = "part_1_general_1995";
		Element part1XML = project.getConnection().getXmlTemplate(templateName);
		part1Element.add(part1XML);
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addPart1General().  " +
			e.getMessage());
		}
}

private void addPart2Products(Project project, Element ashraeSpec) {

	try
		{
		Element userDataElement = ashraeSpec.element("userdata");
		// Same pattern as part 1: the wrapper is added first, then the template chosen by format
		// is placed inside it.
		Element part2Element = userDataElement.addElement("part_2_products");
		String templateName;
		if (project.getSettings().isCsi2004Format())
			templateName = "part_2_products_2004";
		else
			templateName = "part_2_products_1995";
		Element part2XML = project.getConnection().getXmlTemplate(templateName);
		part2Element.add(part2XML);
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addPart2Products().  " +
			e.getMessage());
		}
}

private void addPart3Execution(Project project, Element ashraeSpec) {

	try
		{
		Element userDataElement = ashraeSpec.element("userdata");
		// Same pattern: a missing part_3 template leaves an empty "part_3_execution" element.
		Element part3Element = userDataElement.addElement("part_3_execution");
		String templateName;
		if (project.getSettings().isCsi2004Format())
			templateName = "part_3_execution_2004";
		else
			templateName = "part_3_execution_1995";
		Element part3XML = project.getConnection().getXmlTemplate(templateName);
		part3Element.add(part3XML);
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addPart3Execution().  " +
			e.getMessage());
		}
}

private void addEquipment(Project project, Element ashraeSpec)
{
	try
		{
		boolean isCSI2004 = project.getSettings().isCsi2004Format();

		Element userDataElement = ashraeSpec.element("userdata");
		// The section element is added even when the list is empty, so the output always has an
		// "equipmentsection" element unless this line itself fails.
		Element equipmentSectionElement = userDataElement.addElement("equipmentsection");
		Iterator equipmentIterator;
		List equipmentList = project.getEquipmentList();
		equipmentIterator = equipmentList.iterator();
		// Equipment is numbered from 1 in list order, so three items are written with indexes 1, 2
		// and 3.
		int index = 1;
		while (equipmentIterator.hasNext())
			{
			Element xhtml;
			Equipment equipment = (Equipment) equipmentIterator.next();
			// A new writer is made for each item, so no writer state is carried from one item to
			// the next.
			EquipmentWriter writer = new EquipmentWriter();
	  		// If one item fails, items before it stay in the section and items after it are
	  		// skipped.
	  		xhtml = writer.write(equipment,index,isCSI2004);
			equipmentSectionElement.add(xhtml);
			index = index + 1;
			}
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addEquipment().  " +
			e.getMessage());
		}
}

private void addEquipmentHeader(Project project, Element ashraeSpec) {

	try
		{
		Element userDataElement = ashraeSpec.element("userdata");
		Element equipmentHeaderElement = userDataElement.addElement("equipmentheader");
		String styleSheetPath;
		// The stylesheet comes from the shared stylesheet directory, the same place evaluate.xsl
		// is loaded from.
		styleSheetPath = EquipmentBuilderDirectory.getStylesheetDirectory() + File.separator +
			"equipment_header_2004.xsl";
		// The whole project XML is transformed, not just its equipment, and the result is placed
		// inside "equipmentheader".
		Element xhtml = BasicTransformer.transform(project.toXML(),styleSheetPath);
		equipmentHeaderElement.add(xhtml);
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addEquipmentHeader().  " +
			e.getMessage());
		}
}

/**
 * Adds the equipment summary to <ashrae_spec/> structure
 */
private void addEquipmentSummary(Project project, Element ashraeSpec)
	throws Exception
{
	try
		{
		Element userDataElement = ashraeSpec.element("userdata");
		List equipmentList = project.getEquipmentList();
		// With an empty equipment list no summary is built, and nothing is added.
		if (equipmentList.size() > 0)
			{
			EquipmentSummary summary = new EquipmentSummary();
			Element summaryXHTML = summary.getSummary(equipmentList);
			// A null summary is skipped rather than added.
			if (summaryXHTML != null)
				userDataElement.add(summaryXHTML);
			}
		}
	catch (Exception e)
		{
		trace.error("Failure in SpecAssembler method addEquipmentSummary().  " +
			e.getMessage());
		}
}

/**
 * Adds Glossary page
 */
private void addGlossary(Project project, Element ashraeSpec)
	throws Exception
{
	// There is no try here, so a missing glossary template ends getSpecAsHTMLStream before
	// transformToHtml runs.
	Element userDataElement = ashraeSpec.element("userdata");
	Element root = project.getConnection().getXmlTemplate("glossary");
	// createCopy gives a detached deep copy, which dom4j's add accepts even when the template
	// element already has a parent.
	userDataElement.add(root.createCopy());
}

/**
 * Adds Abbreviations page
 */
private void addAbbreviations(Project project, Element ashraeSpec)
	throws Exception
{
	Element userDataElement = ashraeSpec.element("userdata");
	Element root = project.getConnection().getXmlTemplate("abbreviations");
	// Same copying as the glossary, added last so the abbreviations page ends the "userdata"
	// content.
	userDataElement.add(root.createCopy());
}

/**
 * Transforms the <ashrae_spec/> XML structure to HTML.
 * @param specRoot the <ashrae_spec/> XML structure
 * @param outputStream an OutputStream object
 */
private void transformToHtml(Element specRoot, OutputStream outputStream)
	throws Exception
{

	// The assembled tree is serialized to an in-memory stream, then evaluate.xsl renders it
	// straight into outputStream. Transformer and I/O failures are printed and rethrown, so the
	// caller sees the failure; other exceptions propagate.
	try
		{
		ByteArrayInputStream is =
			Dom4JUtility.createDOMFriendlyStream(specRoot);
		String styleSheetPath = EquipmentBuilderDirectory.getStylesheetDirectory() +
			File.separator + "evaluate.xsl";
		BasicTransformer.transform(is,outputStream,styleSheetPath);
		// Closing a ByteArrayInputStream has no effect, so skipping it when the transform throws
		// leaves nothing open.
		is.close();
		}
	catch (BasicTransformerException e)
		{
		e.printStackTrace();
		throw e;
		}
	catch (IOException e)
		{
		e.printStackTrace();
		throw e;
		}
}
}
