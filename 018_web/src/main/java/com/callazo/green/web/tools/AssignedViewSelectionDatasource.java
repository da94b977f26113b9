/*
 * Supplies the rows for views assigned to the location named by the "forLocation" query parameter.
 * The base class's getValue asks getFileManager for a file manager, filters its files, and passes
 * the result to processFileInfo, which appends one row per file.
 */
package com.callazo.green.web.tools;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

import java.util.List;

public class AssignedViewSelectionDatasource extends BaseAssignedViewSelectionDatasource{
    private static final CJTrace trace = new CJTrace(AssignedViewSelectionDatasource.class);

    public AssignedViewSelectionDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);
    }

    @Override
    protected void processFileInfo(List attachedFilesList) {
        // Row ids come from the list index, so the first file becomes "id_0" and the third becomes
        // "id_2". The three-argument loadRow is reached with defaultView false.
        for (int i=0; i<attachedFilesList.size(); i++){  // for each file
            ActionSetFileInfo nextFile = (ActionSetFileInfo)attachedFilesList.get(i);
            loadRow(nextFile, i);
        }
    }

    @Override
    protected ActionSetFileManager getFileManager(QueryParameters qparms) throws CoreNotFoundException {
        ActionSetFileManager fileManager=null;

        QueryParameter[] parameter = qparms.getParameters("forLocation");
        // Returns null when the request has no "forLocation" parameter.
        if (parameter.length > 0) {
            // Only the first "forLocation" value is used. new Long(String) throws
            // NumberFormatException if that value is not a decimal long.
            CoreNode altLocation = cds.getNode(new Long(parameter[0].getValue()));
            fileManager = new ActionSetFileManager(altLocation);
        }
        return fileManager;
    }

}
