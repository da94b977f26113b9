/*
 * Read-only data source that answers each query with two rows, a sample alarm message and a sample
 * return message. Each row has an id, a header looked up in the operator's locale, and the message
 * text from the EventConfigManager for the session's tree location. The constructor resolves that
 * location and manager once. getValue rebuilds the dataset on every call, and setting values
 * always throws.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.web.Location;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

// Presents sample alarm and return message strings.

public class AlarmSampleMessagesDatasource extends AbstractDataSource {

    /**
     * Stays null if the associator is unhealthy, and also if resolving the location fails before
     * assignment.
     */
    private CoreNode treeLocation = null;
    private EventConfigManager eventConfigManager = null;
    private PropertyResource langResource = null;

    public AlarmSampleMessagesDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);

        if(primAssociator.isHealthy()) {
            CoreDataSession cds = primAssociator.getCoreDataSession();
            WebBrowserSession wbs = (WebBrowserSession) cds.getUserSession();
            Location location = wbs.getLocationObject();
            // Header lookups use the StaticText resources in the operator's locale.
            langResource = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
            try {
                treeLocation = location.getEvaluatedTreeLocation(cds);
                if(treeLocation.getNodeType() == 500) {
                    // the object under alarm config is one of the source refs
                    String pathToAlertUnderEquip = "~equipment" + "/" + treeLocation.getReferenceName();
                    // A node of type 500 is swapped for the node of the same reference name under
                    // ~equipment before the manager is looked up.
                    treeLocation = treeLocation.evalToNode(pathToAlertUnderEquip);
                }
            } catch (Exception e) {
                CJProduct.logFault("Error getting tree location in AlarmSampleMessagesDatasource", e);
            }

            // Runs even if the location lookup failed. If the manager cannot be obtained, it stays
            // null and both messages are empty.
            try { eventConfigManager = EventRequestProcessor.getEventConfigManager(treeLocation); }
            catch (CJException e) { e.printStackTrace(); }
        }

    }

    /**
     * Every attempt to set values fails with this exception.
     */
    @Override
    protected void setValueImpl(Association cellAssociation, XmlChangeSet clientChanges) throws AbstractDataSourceException {
        throw new AbstractDataSourceException("This datasource does not support the setting of values.");
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        // alarm sample message
        getDatasourceHds().reset();
        getDatasourceHds().setId(getDatasourceId());
        getDatasourceHds().setRecurse(false);

        HierarchicalDatasetRow hdr = getDatasourceHds().createRow("sample_alarm_text");
        // setDelayed(false) is applied to the row, and the row is then appended to the dataset.
        hdr.append(getDatasourceHds().createCell("sampleMsgId").setValue("sample_alarm_text"))
           .append(getDatasourceHds().createCell("sampleMsgHdr").setValue(langResource.lookup("sample_alarm_message")))
           .append(getDatasourceHds().createCell("sampleMsg").setValue(eventConfigManager == null ? "" : eventConfigManager.getAlarmText()))
           .setDelayed(false);

        getDatasourceHds().append(hdr);

        // return sample message
        hdr = getDatasourceHds().createRow("sample_return_text");
        hdr.append(getDatasourceHds().createCell("sampleMsgId").setValue("sample_return_text"))
           .append(getDatasourceHds().createCell("sampleMsgHdr").setValue(langResource.lookup("sample_return_message")))
           .append(getDatasourceHds().createCell("sampleMsg").setValue(eventConfigManager == null ? "" : eventConfigManager.getReturnText()))
           .setDelayed(false);

        getDatasourceHds().append(hdr);

        // Both rows are serialized into one XML string.
        return getDatasourceHds().asPrettyXml();
    }
}
