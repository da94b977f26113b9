/*
 * Builds the list of views that can be assigned. Each getValue call rebuilds the shared dataset:
 * it resets it, sets its id, turns recursion off and appends a "defaultClone" row. It then appends
 * one row per view that ViewHelper returns and serialises the dataset as pretty XML. Changes sent
 * by the client are applied to the dataset and go nowhere else.
 */
package com.callazo.green.web.tools;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ViewHelper;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

import java.util.List;

public class AvailableViewSelectionDatasource extends AbstractDataSource {

    private static final CJTrace trace = new CJTrace(AvailableViewSelectionDatasource.class);
    /**
     * A callback whose updateViewInfo does nothing. Because it is static, every instance hands
     * ViewHelper the same object.
     */
    protected static ViewHelper.ViewInfoUpdateInterface updateInterface = new ViewHelper.ViewInfoUpdateInterface() {
        public void updateViewInfo() {
        }
    };


    public AvailableViewSelectionDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        
        // Resetting first keeps rows from an earlier request from piling up in the dataset that
        // this data source reuses.
        getDatasourceHds().reset();
        getDatasourceHds().setId(getDatasourceId());
        getDatasourceHds().setRecurse(false);
        // The clone row is added through appendClone before any data rows, so it sits ahead of
        // "id_0".
        getDatasourceHds().appendClone(new ViewAssignmentRow(getDatasourceHds(), "defaultClone").getHdr());

        // The second argument is passed as null. Every element is expected to be a
        // ViewHelper.AvailableViewInfo, and the cast below fails otherwise.
        List viewFileList = ViewHelper.getAvailViewFilesAsListWait(updateInterface, null);
        processFileList(viewFileList);

        return getDatasourceHds().asPrettyXml();
    }

    protected void processFileList(List viewFileList) {
        for (int i=0; i<viewFileList.size(); i++){  // for each file
            ViewHelper.AvailableViewInfo viewInfo = (ViewHelper.AvailableViewInfo)viewFileList.get(i);
            ActionSetFileInfo fileInfo = viewInfo.getInfo();
            loadInitialRow(fileInfo, i);
        }
    }

    /**
     * Ids follow list position, for example the fourth view gets "id_3". This uses the
     * two-argument ViewAssignmentRow.load, not the defaultView form used for assigned views.
     */
    protected ViewAssignmentRow loadInitialRow(ActionSetFileInfo fileInfo, int i) {
        ViewAssignmentRow viewRow = new ViewAssignmentRow(getDatasourceHds(), "id_"+i);
        viewRow.load(fileInfo, i);
        getDatasourceHds().append(viewRow.getHdr());
        return viewRow;
    }

    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException {
        getDatasourceHds().applyChanges(changeSetFromClient);    
    }
}
