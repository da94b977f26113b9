/*
 * Supplies a view-selection dataset with no data rows. getValue returns only the id, the
 * non-recursive setting and the "defaultClone" row, and client changes are applied to that dataset
 * alone.
 */
package com.callazo.green.web.tools;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

public class EmptyViewSelectionDatasource extends AbstractDataSource {

    public EmptyViewSelectionDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        // The reset comes first so each response holds just the one clone row, however many times
        // getValue is called.
        getDatasourceHds().reset();
        getDatasourceHds().setId(getDatasourceId());
        getDatasourceHds().setRecurse(false);
        getDatasourceHds().appendClone(new ViewAssignmentRow(getDatasourceHds(), "defaultClone").getHdr());
        return getDatasourceHds().asPrettyXml();
    }

    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException {
        getDatasourceHds().applyChanges(changeSetFromClient);
    }
}
