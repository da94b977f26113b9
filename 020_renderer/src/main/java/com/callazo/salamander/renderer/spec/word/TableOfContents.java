package com.callazo.salamander.renderer.spec.word;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.io.File;

import org.dom4j.Element;

/**
 * Holds a TOC template filled with the project's settings and equipment, and renders it to a
 * navigation or document TOC by stylesheet.
 */
public class TableOfContents
	implements PDDConstants
{
/**
 * Member variables
 */
 
private static final CJTrace trace = new CJTrace(TableOfContents.class);
private Element pdd = null;
private Element toc = null;
private Exception loadError = null;

/**
 * Builds the TOC structure from the given project's settings and equipment.
 */
public TableOfContents(Project project)
{
	// The project XML is taken first because insertSettings and transformEquipment read it, and
	// the template must be loaded before anything is inserted. A failure is logged and kept, and
	// is thrown when a TOC is rendered.
	pdd = project.toXML();
	try
		{
		loadTocTemplate(project);
		insertSettings();
		insertEquipment(transformEquipment(project));
		}
	catch (Exception e)
		{
		trace.error("Failure in TablecOfContents class constructor.  " + e.getMessage());
		loadError = e;
		}
}

/**
 * Returns the navigation TOC
 */
public Element getNavigationTOC()
	throws Exception
{
	return getTocHtml("navigation_toc.xsl");
}

/**
 * Returns the document TOC
 */
public Element getDocumentTOC()
	throws Exception
{
	return getTocHtml("document_toc.xsl");
}

private Element transformEquipment(Project project)
	throws Exception
{
	String styleSheet;
	if (project.getSettings().isCsi2004Format())
		styleSheet = EquipmentBuilderDirectory.getStylesheetDirectory()
			+ File.separator + "equipmenttotoc_2004.xsl";
	else
		styleSheet = EquipmentBuilderDirectory.getStylesheetDirectory()
			+ File.separator + "equipmenttotoc_1995.xsl";
	return BasicTransformer.transform(pdd, styleSheet);
}

private void insertEquipment(Element equipmentSection) {

	Element userDataElement = toc.element("userdata");
	userDataElement.add(equipmentSection.createCopy());
}

private void loadTocTemplate(Project project)
	throws Exception
{
	if (project.getSettings().isCsi2004Format())
		toc = project.getConnection().getXmlTemplate("table_of_contents_2004");
	else
		toc = project.getConnection().getXmlTemplate("table_of_contents_1995");
}

private void insertSettings()
{
	Element settingsElement = pdd.element("settings");
	// A copy is inserted so the project XML keeps its own settings element.
	toc.element("userdata").add(settingsElement.createCopy());
}

/**
 * Generates Document TOC or Navigation TOC depending
 * on stylesheet passed in.
 */ 
 
private Element getTocHtml(String stylesheetName)
	throws Exception
{
	if (loadError != null)
		throw loadError;
	String styleSheet;
	styleSheet = EquipmentBuilderDirectory.getStylesheetDirectory() +
		File.separator + stylesheetName;
	return BasicTransformer.transform(toc, styleSheet);
}

}
