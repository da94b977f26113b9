/*
 * Datasource for the configured connections that keeps each row's state cells current by observing
 * every connection's state. The constructor walks the children of /trees/config/connections and
 * subscribes to each connection's state observable, and childAdd does the same for connections
 * added later. When any observed value changes, cjObservableValueChanged refreshes the
 * stateTypePrimitive and stateTextPrimitive cells of every row in the current table. If any of
 * those cells changed, it reports this datasource's id to the PrimitiveBinder once. close
 * unsubscribes from everything recorded in observingList. deleteRowCallback stops and removes a
 * row's connection before the superclass deletes the row.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObserver;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.CoreDatasource;
import com.callazo.green.web.cjx.CoreLinearHdsMapEntry;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionsDatasource extends CoreDatasource implements CJObserver
{
    private static final CJTrace trace = new CJTrace(ConnectionsDatasource.class);

    /**
     * Only nodes of type 4 that have children pass through the data definition template installed
     * in the constructor.
     */
    NodeFilter filter = new NodeFilter()
    {
        public boolean allowNode(CoreNode node)
        {
            return (node.getNodeType() == 4 && node.hasChildren());
        }
    };

    /**
     * Observables this datasource is subscribed to; registerObservable keeps out duplicates and
     * close walks the list to unsubscribe.
     */
    ArrayList observingList = new ArrayList();

    public ConnectionsDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder)
    {
        super(dataDefinitionTemplate, primBinder);

        dataDefinitionTemplate.setFilter(filter);
        try
        {
            // If the connections path fails to evaluate, the CoreExpressionException is swallowed
            // and nothing is observed until childAdd registers later connections.
            CoreNode connectionsNode = primBinder.getNode().evalToNode("/trees/config/connections");
            List allConnections = connectionsNode.getChildren();
            Iterator iter = allConnections.iterator();
            while(iter.hasNext())
            {
                // Each node has its own try, so a null connection or any other failure for one
                // node is skipped while the remaining nodes still get registered.
                try
                {
                    CoreNode node = (CoreNode)iter.next();
                    Connection connection = ConnectionManager.getConnection(node.getReferenceName());
                    registerObservable(connection.getStateObservable());
                }
                catch(Throwable e){/* eat it if no observable available */}
            }
        }
        catch(CoreExpressionException e){}
    }

    @Override
    public void cjObservableValueChanged(CJObservableValue observable)
    {
        // Every row of the current table is refreshed, whichever connection's observable fired,
        // since the observable is not mapped back to a row.
        HierarchicalDatasetTable table = getDatasourceHds().getCurrentTable();
        boolean changed = false;
        int rowCount = table.rowCount();
        for (int i = 0; i < rowCount; i++)
        {
            // tell datasource its time to refresh the cells.
            try
            {
                // Both cells are refreshed even when the first already changed, and changed stays
                // true once set.
                if (refreshCell(table.findHdsRowByPosition(i).getCell("stateTypePrimitive"),true))
                    changed = true;
                if (refreshCell(table.findHdsRowByPosition(i).getCell("stateTextPrimitive"),true))
                    changed = true;
            }
            catch (CellNotFoundException cnfe)
            {
                // A row missing stateTypePrimitive also skips its stateTextPrimitive refresh,
                // because the exception leaves the try before the second call.
                ;
            }
        }

        // Only one notification is sent per event, listing just this datasource's id, however many
        // cells changed.
        if (changed)
        {
            if (trace.verbose)
                trace.info("Observable value changed in "+getDatasourceId()+" for "+getAssociator().getCoreDataSession().getUserSession().getId());
            List changes = new ArrayList();
            changes.add(getDatasourceId());
            ((PrimitiveBinder)getAssociator()).changedPrimIds(changes);
        }
    }

    /**
     * The contains check, which relies on equals, stops one observable from being added twice and
     * firing the same callback twice.
     */
    public void registerObservable(CJObservableValue observable)
    {
        if (!observingList.contains(observable))
        {
            observingList.add(observable);
            observable.addObserver(this);
            if (trace.detail)
                trace.info("registered "+observable);
        }
    }

    @Override
    public void close()
    {
        // Detaches this datasource from every recorded observable so no further change callbacks
        // reach it.
        Iterator iter = observingList.iterator();
        while(iter.hasNext())
        {
            CJObservableValue obs = (CJObservableValue)iter.next();
            obs.removeObserver(this);
            if (trace.detail)
                trace.info("removed "+obs);
        }
    }

    @Override
    public void childAdd(Object parentKey, Long parentDbid, Long childDbid)
    {
        // The superclass adds the row first. The new child node's connection is then found by
        // reference name and observed. Any failure is ignored, leaving that row without live state
        // updates.
        super.childAdd(parentKey,parentDbid,childDbid);
        try
        {
            CoreNode node = getAssociator().getNode().getSession().getNode(childDbid);
            Connection connection = ConnectionManager.getConnection(node.getReferenceName());
            registerObservable(connection.getStateObservable());
        }
        catch(Throwable e)
        {
        }
    }

    public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable) throws AbstractDataSourceCallbackException
    {
        // After the superclass creates the row, the mapped core node's KEY attribute is set to
        // that node's own path. A CJDataValueException is rethrown as
        // AbstractDataSourceCallbackException so the add fails.
        HierarchicalDatasetRow newRow = super.addRowCallback(atomicAddTransaction,parentTable);
        try
        {
            CoreNode rowNode = ((CoreLinearHdsMapEntry) newRow.getDataSourceMapping()).getMappedCoreNode();

            // Set the KEY attribute for this new node to the node's path.
            rowNode.setAttribute(CoreNode.KEY, rowNode.getPath());
        }
        catch (CJDataValueException e)
        {
            throw new AbstractDataSourceCallbackException("Failed to update the key value for a new connection", e);
        }
        return newRow;
    }

    public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException
    {
        // A null row skips the connection cleanup but is still passed to the superclass.
        if (currentRow != null)
        {
            CoreNode rowNode = ((CoreLinearHdsMapEntry) currentRow.getDataSourceMapping()).getMappedCoreNode();
            try
            {
                // While the manager is not initialized there is no running connection to stop, so
                // only the row is deleted.
                if(ConnectionManager.isInitialized())
                {
                    Connection connection = ConnectionManager.getConnection(rowNode.getReferenceName());
                    if(connection != null)
                    {
                        // The connection is stopped with argument 0 and then removed under the
                        // same reference name. A ConnectionException is only logged, and the row
                        // deletion still goes ahead.
                        connection.stop(0);
                        ConnectionManager.removeConnection(rowNode.getReferenceName());
                        if(trace.detail)
                            trace.info("Removing connection "+rowNode.getReferenceName());
                    }
                }
            }
            catch(ConnectionException ex)
            {
                trace.error("Trying to remove connection "+rowNode.getReferenceName(),ex);
            }
        }
        return super.deleteRowCallback(atomicDeleteTransaction, currentRow);
    }
}
