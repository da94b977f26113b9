package com.callazo.green.web.cjx;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

/**
 * The source of a page's data island: it answers the page's queries with its data set as XML
 * (getValue with the query's parameters) and takes the changes the page sends back (setValue: a
 * change set, applied to its data set through the row callbacks, which by default refuse every
 * change). Data sources are named by class in the pages and made with their template and the
 * page's associator.
 */
public abstract class AbstractDataSource extends ValueBinder implements NoCoreNodeValueBinder, DataSetListener {

    private final XmlTemplate dataDefinitionTemplate;
    private final PrimitiveAssociator associator;
    private final HierarchicalDataset datasourceHds = new HierarchicalDataset(this);
    private String xmlUrl;
    private String datasourceId;
    private AbstractDatasourcePrePostHandler prePostHandler;
    /** Whether the last change the page sent was carried out whole. */
    protected boolean lastOperationStatus = true;
    private final java.util.Map<String, java.util.Map<String, Object>> statusSources = new java.util.HashMap<String, java.util.Map<String, Object>>();

    protected AbstractDataSource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator associator) {
        this.dataDefinitionTemplate = dataDefinitionTemplate;
        this.associator = associator;
    }

    /**
     * @param className the data source's class (with a constructor taking the template and a
     *                  PrimitiveAssociator)
     */
    public static AbstractDataSource createAbstractDataSource(String className, XmlTemplate dataDefinitionTemplate,
                                                              PrimitiveAssociator associator) throws AbstractDataSourceException {
        try {
            return (AbstractDataSource) Class.forName(className)
                    .getConstructor(XmlTemplate.class, PrimitiveAssociator.class)
                    .newInstance(dataDefinitionTemplate, associator);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new AbstractDataSourceException("The data source " + className + " could not be made", e);
        }
    }

    /**
     * @param className the handler's class (with a constructor taking a PrimitiveAssociator)
     */
    public static AbstractDatasourcePrePostHandler createAbstractPrePostHandler(String className, PrimitiveAssociator associator)
            throws AbstractDataSourceException {
        try {
            return (AbstractDatasourcePrePostHandler) Class.forName(className)
                    .getConstructor(PrimitiveAssociator.class).newInstance(associator);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new AbstractDataSourceException("The pre/post handler " + className + " could not be made", e);
        }
    }

    /**
     * @param prePostHandler the work before and after the page's changes are applied
     */
    public void setPrePostHandler(AbstractDatasourcePrePostHandler prePostHandler) {
        this.prePostHandler = prePostHandler;
    }

    public XmlTemplate getTemplate() {
        return dataDefinitionTemplate;
    }

    public PrimitiveAssociator getAssociator() {
        return associator;
    }

    public HierarchicalDataset getDatasourceHds() {
        return datasourceHds;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public void setXmlUrl(String xmlUrl) {
        this.xmlUrl = xmlUrl;
    }

    public String getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(String datasourceId) {
        this.datasourceId = datasourceId;
    }

    /**
     * Keeps what the last change left to report (e.g. the items it refused) under a status id and
     * a key of it.
     */
    protected void registerStatusSource(String statusId, String key, Object value) {
        synchronized (statusSources) {
            statusSources.computeIfAbsent(statusId, k -> new java.util.HashMap<String, Object>()).put(key, value);
        }
    }

    /**
     * Clears the changed marks of the data set (once its changes were sent).
     */
    public void clearChanges() {
        datasourceHds.clearChanges();
    }

    /**
     * @return the data set for the query, as XML
     */
    public abstract String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException;

    /**
     * @return the data set for an empty query
     */
    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        return getValue(assoc, new QueryParameters());
    }

    /**
     * Answers a query of the page.
     */
    public String processQuery(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        return getValue(assoc, qparms);
    }

    /**
     * @param value the change set the page sent (XML)
     */
    @Override
    public void setValue(Association assoc, String value) throws CJException {
        try {
            XmlChangeSet changes = new XmlChangeSet(value);
            if (prePostHandler != null) {
                prePostHandler.handlePreChanges(changes);
            }
            setValueImpl(assoc, changes);
            if (prePostHandler != null) {
                prePostHandler.handlePostChanges(changes);
            }
        } catch (AbstractDataSourceException e) {
            throw new CJException("The data source " + datasourceId + " could not take the changes: " + e.getMessage(), e);
        }
    }

    /**
     * Applies the page's changes to the data set.
     */
    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException {
        datasourceHds.applyChanges(changeSetFromClient);
    }

    @Override
    public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable)
            throws AbstractDataSourceCallbackException {
        return null;
    }

    @Override
    public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow currentRow)
            throws AbstractDataSourceCallbackException {
        return false;
    }

    @Override
    public boolean updateRowCallback(OperationUpdate atomicUpdateTransaction, HierarchicalDatasetRow currentRow)
            throws AbstractDataSourceCallbackException {
        return false;
    }

    @Override
    public void setupAssociation(Association assoc) {
    }

    /**
     * A data set is read anew when the page asks; it does not tell of changes.
     */
    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        return false;
    }
}
