package com.callazo.salamander.renderer.spec.word;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.rules.RuleTransformer;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.renderer.spec.odt.builder.ConsistencyChecklistBuilder;

import java.io.File;

import org.dom4j.Element;

/**
 * Produces the project checklist, either as HTML from an XML template run through RuleTransformer,
 * or as a file from ConsistencyChecklistBuilder.
 */
public class Checklist implements PDDConstants
{
	/** Save checklist directly to a file
	 * @param contextProject    Project to generate checklist for
     * @param includeHeader     Whether to render the header.
	 * @param destinationFile 	File to save to.
	 * @throws Exception
	 * @return the result of saving the generated checklist.
	 */
	public String getAsHtml(Project contextProject, boolean includeHeader, File destinationFile) throws Exception
	{
		String html = getAsString(contextProject, includeHeader);

        // Returns whatever saveString returns for the written file.
        return StringUtility.saveString(html, destinationFile);

	}

	/** Generate the html string but don't save to file system.
	 * @param contextProject    Project to generate checklist for
     * @param includeHeader     Whether to render the header.
	 * @throws Exception
	 */
	public String getAsString(Project contextProject, boolean includeHeader) throws Exception
	{
		Element checklist = getTemplate(contextProject);
		RuleTransformer ruleRenderer = new RuleTransformer(contextProject, checklist);
		Element checklistElement = ruleRenderer.render(includeHeader);

		return checklistElement.asXML();

	}

	/** retrieve the checklist XML template for the project's CSI format **/
	private Element getTemplate(Project contextProject) throws Exception
	{
		Element checklist;

		// Projects not set to the 2004 CSI format always get the 1995 template.
		if (contextProject.getSettings().isCsi2004Format())
			checklist = contextProject.getConnection().getXmlTemplate("checklist_2004");
		else
			checklist = contextProject.getConnection().getXmlTemplate("checklist_1995");

		return checklist;
	}

	/** Save checklist directly to a file
	 * @param contextProject    Project to generate checklist for
	 * @param destinationFile 	the path and file name you had in mind
	 * @return the path (and file name) of the generated checklist.
	 */
	public String getAsFile(Project contextProject, File destinationFile)
	{
		// This path does not use the XML template or RuleTransformer.
		ConsistencyChecklistBuilder checklistBuilder = new ConsistencyChecklistBuilder(contextProject, destinationFile);

		return checklistBuilder.build().getPath();
	}

}
