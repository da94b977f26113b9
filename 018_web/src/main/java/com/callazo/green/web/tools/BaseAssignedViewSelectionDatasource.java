/*
 * Shared flow for data sources that list files attached through an ActionSetFileManager. getValue
 * resets the dataset and adds the "defaultClone" row. It then calls the subclass's getFileManager,
 * filters the manager's files with getAttachedViewFiles, and hands the result to the subclass's
 * processFileInfo, which appends rows through loadRow. A CoreNotFoundException is logged rather
 * than thrown, so the caller still receives XML.
 */
package com.callazo.green.web.tools;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAssignedViewSelectionDatasource extends AbstractDataSource {

    private static final CJTrace trace = new CJTrace(BaseAssignedViewSelectionDatasource.class);

    /**
     * Stays null when the associator reports it is not healthy at construction. Subclasses read
     * nodes through it.
     */
    protected CoreDataSession cds =null;
    /**
     * Set to true by setValueImpl and never cleared in this class.
     */
    protected boolean setValueCalled = false;

    public BaseAssignedViewSelectionDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);
        if (primAssociator.isHealthy()){
            cds = primAssociator.getCoreDataSession();
        }
    }

    /**
     * Keeps only entries that have a file and whose type differs from TYPE_EQUIPMENT. getFiles()
     * must return an ArrayList because of the cast, or a ClassCastException follows.
     */
    protected List getAttachedViewFiles(ActionSetFileManager fileManager) {
        ArrayList files = (ArrayList)fileManager.getFiles();
        List attachedFiles = new ArrayList();
        for (int i=0; i<files.size(); i++){  // for each file
            ActionSetFileInfo fileInfo = (ActionSetFileInfo)files.get(i);
            // Casting to Object makes the test go through equals rather than ==, so a boxed type
            // compares by value.
            if ((fileInfo.getFile() != null) && (!((Object) fileInfo.getType()).equals(ActionSetFileInfo.TYPE_EQUIPMENT))){
                attachedFiles.add(fileInfo);
            }
        }
        return attachedFiles;
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        getDatasourceHds().reset();
        getDatasourceHds().setId(getDatasourceId());
        getDatasourceHds().setRecurse(false);
        getDatasourceHds().appendClone(new ViewAssignmentRow(getDatasourceHds(), "defaultClone").getHdr());
        // If getFileManager throws, the XML holds only the clone row. No file rows are appended,
        // because processFileInfo never runs.
        try {
            ActionSetFileManager fileManager = getFileManager(qparms);
            List attachedFilesList = getAttachedViewFiles(fileManager);
            processFileInfo(attachedFilesList);
        }
        catch (CoreNotFoundException e) {
            trace.error(e.getMessage(), e);
        }

        return getDatasourceHds().asPrettyXml();
    }

    /**
     * The form without query parameters produces no data and returns null.
     */
    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        return null;
    }

    /**
     * Shorthand that loads the row as a non-default view.
     */
    protected ViewAssignmentRow loadRow(ActionSetFileInfo fileInfo, int counter) {
        return loadRow(fileInfo, counter, false);
    }

    /**
     * The row id is "id_" plus counter, for example counter 5 gives "id_5". Ids are unique only if
     * callers pass distinct counters.
     */
    protected ViewAssignmentRow loadRow(ActionSetFileInfo fileInfo, int counter, boolean defaultView) {
        ViewAssignmentRow viewRow = new ViewAssignmentRow(getDatasourceHds(), "id_"+counter);
        viewRow.load(fileInfo, counter, defaultView);
        getDatasourceHds().append(viewRow.getHdr());
        return viewRow;
    }

    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException {
        setValueCalled = true; 
        getDatasourceHds().applyChanges(changeSetFromClient);
    }

    protected abstract void processFileInfo(List attachedFilesList);
    protected abstract ActionSetFileManager getFileManager(QueryParameters qparms) throws CoreNotFoundException;
}
