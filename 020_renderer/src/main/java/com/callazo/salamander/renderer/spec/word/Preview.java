package com.callazo.salamander.renderer.spec.word;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.io.ByteArrayOutputStream;

public class Preview implements PDDConstants
{
    /**
     * Returns the project's spec rendered as a full html page for previewing.
     *
     * @param project The project we are checking
     * @param showHighlights Passed on to the spec assembler's HTML output.
     * @return A full html page as a String datatype
     */
    public static String getPreviewHtml(Project project,	boolean showHighlights) throws Exception
    {

        // Collects the whole spec in memory before conversion.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        SpecAssembler spec = new SpecAssembler();
        spec.getSpecAsHTMLStream(project, outputStream, showHighlights);

        // The bytes are decoded with the platform default charset, then passed through
        // stringToNumericEntity.
        return StringUtility.stringToNumericEntity(outputStream.toString());
    }
}
