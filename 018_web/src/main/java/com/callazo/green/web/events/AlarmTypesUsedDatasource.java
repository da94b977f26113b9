/*
 * Serves a hierarchical dataset that lists the event types in use for the alarm sources and alarm
 * types named in a query, each with its display name, and applies client additions that set an
 * event type on those sources. getValue rebuilds the dataset on every call and records the
 * requested source set in a field. addRowCallback, reached while setValueImpl applies a client
 * change set, reuses that recorded source set together with the tree location resolved in the
 * constructor. An update therefore depends on the sources recorded by the most recent getValue
 * call.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AlarmTypesUsedDatasource extends AbstractDataSource
{
    private static final CJTrace trace = new CJTrace(AlarmTypesUsedDatasource.class);

    /**
     * Kept so getValue can reach the core data session and, through it, the user's web browser
     * session.
     */
    private PrimitiveAssociator primAssociator = null;
    /**
     * Sources from the most recent getValue, replaced on every call and read by addRowCallback;
     * null until getValue has run.
     */
    private HashSet alarmSources = null;
    private Collection alarmTypes = null;
    /**
     * Resolved once in the constructor and used by addRowCallback and setValueImpl; it stays null
     * if the associator is unhealthy or the location is invalid.
     */
    private CoreNode treeLocation = null;
    /**
     * Equipment returned by the last setEventType call; an empty collection means the operation
     * succeeded.
     */
    private Collection unprivilegedEqs = null;

    public AlarmTypesUsedDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator)
    {
        super(dataDefinitionTemplate, primAssociator);
        this.primAssociator = primAssociator;
        // Only a healthy associator resolves a location; otherwise treeLocation keeps its null
        // default.
        if (primAssociator.isHealthy()) {
            CoreDataSession cds = primAssociator.getCoreDataSession();
            WebBrowserSession  wbs = (WebBrowserSession)cds.getUserSession();
            Location location = wbs.getLocationObject();

            try {
                treeLocation = location.getEvaluatedTreeLocation(cds);
                if (trace.general)
                    trace.info("created using a location of "+treeLocation.getFullPath());
            } catch (InvalidLocationException e) {
                // The error is logged and not rethrown, so the datasource is still built, with no
                // tree location.
                trace.error("Could not create AlarmTypesUsedDatasource ", e);
            }
        }
    }

    /**
     * Reads the alarmTypeId value from the add operation and sets it as the event type on every
     * recorded source, then returns null instead of a new row.
     */
    public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable)
            throws AbstractDataSourceCallbackException
    {
        try {
            EventConfigManager eventConfigManager = EventRequestProcessor.getEventConfigManager(treeLocation);
            String alarmCategory = atomicAddTransaction.getValue("alarmTypeId");
            unprivilegedEqs = eventConfigManager.setEventType(treeLocation.getSession().getUserSession(), alarmSources, alarmCategory);
            // Success means no equipment was refused; a single refused item marks the operation
            // failed.
            lastOperationStatus = unprivilegedEqs.isEmpty();
            // Publishes the refused equipment under the secureEquipment and unprivEq names.
            registerStatusSource("secureEquipment", "unprivEq", unprivilegedEqs);
        } catch (Exception e) { // couldn't set the category.
            throw new AbstractDataSourceCallbackException("failed to set category: "+e.getMessage(), e);
        }
        return null;
    }

    protected void setValueImpl(Association assoc, XmlChangeSet clientChanges)
            throws AbstractDataSourceException
    {
        try {
            getDatasourceHds().applyChanges(clientChanges);
        } catch (AbstractDataSourceCallbackException e) {
            // Callback failures are rewrapped with the location's display name and keep the
            // original as the cause.
            throw new AbstractDataSourceException("Setting of alarm types for alarm sources failed at location " + treeLocation.getDisplayName() + " due to a problem in the datasource callback.", e);
        }
    }

    public String getValue(Association assoc, QueryParameters qparms)
            throws CoreExpressionException
    {
        // Clearing first stops rows from an earlier call from piling up in the reused dataset.
        getDatasourceHds().reset();

        CoreDataSession cds = primAssociator.getCoreDataSession();
        WebBrowserSession wbs = (WebBrowserSession)cds.getUserSession();

        try {
            // get the information in the query string
            Collection sources = AbstractEventDatasource.getAlarmSourceIds(qparms, true);
            // A null source list becomes an empty set, so later size calls and the add callback
            // have a set to use.
            alarmSources = (sources == null ? new HashSet() : new HashSet(sources));
            alarmTypes = AbstractEventDatasource.getAlarmTypeIds(qparms, true);

            // This local shadows the field, so each read resolves the location again and the field
            // itself is left unchanged.
            CoreNode treeLocation = wbs.getLocationObject().getEvaluatedTreeLocation(cds);
            EventConfigManager eventConfigManager = EventRequestProcessor.getEventConfigManager(treeLocation);
            // Each event type's display name is found as a child of this node, keyed by the type's
            // name.
            CoreNode eventCategories = treeLocation.evalToNode(RefName.EVENT_CATEGORIES.toString());

            getDatasourceHds().setId(getDatasourceId());
            getDatasourceHds().setRecurse(false);

            // template row for the client to clone
            getDatasourceHds().appendClone(getDatasourceHds().createRow("defaultClone")
                    .append(getDatasourceHds().createCell("alarmTypeId"))
                    .append(getDatasourceHds().createCell("alarmTypeUsed"))
                    );

            Set eventTypes = eventConfigManager.getEventTypes(alarmTypes, alarmSources);
            Iterator alarmTypesIterator = eventTypes.iterator();
            if (trace.general)
                trace.info("Got "+eventTypes.size()+" alarm types using a location of "+treeLocation.getFullPath()+" and "+alarmTypes.size()+" types and "+alarmSources.size()+" sources.");

            while (alarmTypesIterator.hasNext()) {
                String refName = (String)alarmTypesIterator.next();
                // Each row is keyed by the event type name; its alarmTypeUsed cell holds that
                // type's display name under eventCategories.
                HierarchicalDatasetRow hdr = getDatasourceHds().createRow(refName);
                hdr.append(getDatasourceHds().createCell("alarmTypeId").setValue(refName))
                   .append(getDatasourceHds().createCell("alarmTypeUsed").setValue(eventCategories.getChild(refName).getDisplayName()))
                   .setDelayed(false);
                getDatasourceHds().append(hdr);
            }
        } catch (Exception e) { // anything else, and we'll bail here.
            // Any failure becomes a CoreExpressionException that carries only the original's
            // toString and not the cause.
            throw new CoreExpressionException(e.toString());
        }
        return getDatasourceHds().asPrettyXml();
    }
}
