/*
 * Builds a standalone HTML page for one equipment item: its display name in bold, followed by the
 * program spec text of each selected ICE, in list order. Both are passed through
 * StringUtility.stringToNumericEntity.
 */
package com.callazo.salamander.renderer.spec.word;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.ProgramSpec;

import java.util.List;

public class ProgramSpecDocument
{
    public String getDocumentAsString(Equipment equipment)
    {
        // The declared charset is taken from the JVM's file.encoding property at call time.
        StringBuffer html = new StringBuffer(
                "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset="+System.getProperty("file.encoding")+"\"></head>");

        html.append("<body><span style=\"font-weight:bold\">");
        html.append(StringUtility.stringToNumericEntity(equipment.getDisplayName()));
        html.append("</span>");

        List<ICE> selectedICEs = equipment.getSelectedIces(true);

        for(ICE selectedIce : selectedICEs)
        {
            ProgramSpec programSpec = selectedIce.getProgramSpec();

            // ICEs with no program spec, or with empty spec text, add nothing. The spec text must
            // not be null, because its length is read.
            if(programSpec != null && programSpec.getProgramSpecText().length() > 0)
            {
                html.append(StringUtility.stringToNumericEntity(programSpec.getProgramSpecText()));
            }
        }

        html.append("</body></html>");

        return html.toString();
    }
}
