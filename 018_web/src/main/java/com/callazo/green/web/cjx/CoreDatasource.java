package com.callazo.green.web.cjx;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.ChangeWatcher;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.LinearMapEntryId;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.PrimitiveValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.dom4j.Element;

/**
 * The data source of a page's xml tag when the tag names none: it lists the children of a core
 * node as the rows of its data set. The node is the one the tag's primname names from the page's
 * location, else the location itself; only the children the template's filter allows are listed
 * (all without a filter). The template (the tag's body) gives the cells of each row, one VALUE
 * element each:
 * <pre>
 * &lt;DATA&gt;
 *   &lt;VALUE id="name" primname="."/&gt;
 *   &lt;VALUE id="state" primname="." valuebinder="ConnectionStateValueBinder,1"/&gt;
 * &lt;/DATA&gt;
 * </pre>
 * A cell is a primitive of the row's node: primname is its expression from that node (the node
 * itself when left out), valuebinder its value binder as the primitive tag takes it (the
 * primitive value binder when left out). A row's id is its node's database id; the clone row
 * "clone" has the cells empty.
 * <p>
 * The page's changes are carried out on the nodes: an added row is a new child of the listed node
 * (see CoreNode.createNewChild) given the added values, a deleted row's node is deleted and an
 * updated row's values are written through its cells' primitives. Children added to the listed
 * node, rows' nodes deleted and changes of what the cells show mark the data set changed, which the
 * page's next update tells.
 */
public class CoreDatasource extends AbstractDataSource implements ChangeWatcher {

    private static final CJTrace trace = new CJTrace(CoreDatasource.class);

    /** A cell of the template: its id, expression and value binder. */
    private static final class CellTemplate {
        final String id;
        final String primname;
        final ValueBinder binder;

        CellTemplate(String id, String primname, ValueBinder binder) {
            this.id = id;
            this.primname = primname;
            this.binder = binder;
        }
    }

    private final List<CellTemplate> cells = new ArrayList<CellTemplate>();
    /** The node whose children are the rows; null until the association is set up or when it names none. */
    private CoreNode listNode;
    private ChangeWatchContext notifier;
    private volatile boolean changed = false;

    public CoreDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder) {
        super(dataDefinitionTemplate, primBinder);
        ControlDataAccessHelper helper = new ControlDataAccessHelper();
        for (Object o : dataDefinitionTemplate.getDefinition().elements(HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString())) {
            Element value = (Element) o;
            String id = value.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
            String primname = value.attributeValue("primname");
            String valuebinder = value.attributeValue("valuebinder");
            ValueBinder binder;
            try {
                binder = valuebinder == null ? new PrimitiveValueBinder() : helper.createValueBinder(valuebinder);
            } catch (Exception e) {
                throw new IllegalArgumentException("The value binder \"" + valuebinder + "\" of the cell " + id + " could not be made: " + e, e);
            }
            cells.add(new CellTemplate(id, primname == null || primname.isEmpty() ? "." : primname, binder));
        }
    }

    /**
     * Finds the listed node: the one the association's expression names from the page's location,
     * else the location; and watches it for children added and removed. The association is
     * writable where the operator may edit the listed node.
     */
    @Override
    public void setupAssociation(Association assoc) {
        if (!getAssociator().isHealthy())
            return;
        CoreNode where = getAssociator().getNode();
        String expression = assoc instanceof SingleValuedAssociation ? ((SingleValuedAssociation) assoc).getExpression() : null;
        try {
            listNode = expression == null || expression.isEmpty() ? where : where.evalToNode(expression);
        } catch (CoreExpressionException e) {
            trace.error("The data source " + getDatasourceId() + " lists nothing: " + e.getMessage());
            return;
        }
        if (listNode == null)
            return;
        notifier = ChangeWatchContext.getWatchContext(getAssociator().getCoreDataSession());
        notifier.addWatch(listNode.getDbidObject(), listNode.getDbidObject(), Collections.EMPTY_SET, this, true);
        // rows are added to and deleted from the listed node where its operator may edit it
        if (listNode.hasEditPriv())
            assoc.setWritable();
        else
            assoc.setReadOnly();
    }

    /**
     * @return the listed children as a data set (empty when no node is listed)
     */
    @Override
    public synchronized String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        HierarchicalDataset hds = getDatasourceHds();
        hds.reset();
        hds.setId(getDatasourceId());
        hds.setRecurse(false);
        HierarchicalDatasetRow clone = hds.createCloneRow("clone");
        for (CellTemplate cell : cells)
            clone.append(hds.createCell(cell.id));
        hds.appendClone(clone);
        if (listNode != null) {
            notifier.removeAllWatches();
            notifier.addWatch(listNode.getDbidObject(), listNode.getDbidObject(), Collections.EMPTY_SET, this, true);
            for (CoreNode child : listNode.getChildren()) {
                if (getTemplate().getFilter() == null || getTemplate().getFilter().allowNode(child))
                    hds.append(buildRow(child));
            }
        }
        changed = false;
        return hds.asPrettyXml();
    }

    /** The row of a node, its cells read from their primitives; the node and what they show are watched. */
    private HierarchicalDatasetRow buildRow(CoreNode node) {
        HierarchicalDataset hds = getDatasourceHds();
        String rowId = String.valueOf(node.getDbid());
        HierarchicalDatasetRow row = hds.createRow(rowId);
        row.setDataSourceMapping(new CoreLinearHdsMapEntry(new LinearMapEntryId(rowId), node, null));
        notifier.addWatchForAllAttributes(rowId, node.getDbidObject(), null, this, false);
        for (CellTemplate template : cells) {
            HierarchicalDatasetCell cell = hds.createCell(template.id);
            try {
                PrimitiveAssociation primitive = primitiveOf(template, node);
                cell.setDataSourceMapping(new CoreLinearHdsMapEntry(new LinearMapEntryId(rowId + "_" + template.id), node, primitive));
                cell.setValue(primitive.getLatestValue());
                cell.setReadOnly(!primitive.isWritable());
                if (!primitive.getNode().getDbidObject().equals(node.getDbidObject()))
                    notifier.addWatchForAllAttributes(rowId, primitive.getNode().getDbidObject(), null, this, false);
            } catch (CoreExpressionException e) {
                cell.setReadOnly(true);
            }
            row.append(cell);
        }
        return row;
    }

    private static PrimitiveAssociation primitiveOf(CellTemplate template, CoreNode node) throws CoreExpressionException {
        return new PrimitiveAssociation(template.id, node.evalToExpInfo(template.primname), template.binder);
    }

    /**
     * Reads a cell's value again from its primitive.
     * @param markChanged whether a new value marks the cell, its row and the data set changed
     * @return whether the value is new
     */
    protected boolean refreshCell(HierarchicalDatasetCell cell, boolean markChanged) {
        if (!(cell.getDataSourceMapping() instanceof CoreLinearHdsMapEntry))
            return false;
        SingleValuedAssociation primitive = ((CoreLinearHdsMapEntry) cell.getDataSourceMapping()).getAssociation();
        if (primitive == null)
            return false;
        String value;
        try {
            value = primitive.getLatestValue();
        } catch (CoreExpressionException e) {
            value = null;
        }
        if (Objects.equals(value == null ? "" : value, cell.getValue()))
            return false;
        cell.setValue(value);
        if (markChanged) {
            cell.setChanged(true);
            Object row = cell.getElement().getParent() == null ? null : cell.getElement().getParent().getData();
            if (row instanceof HierarchicalDatasetRow)
                ((HierarchicalDatasetRow) row).setChanged(true);
            changed = true;
        }
        return true;
    }

    /**
     * Told once for each change: the page's next update reads the data set again.
     */
    @Override
    public synchronized boolean hasChanged(Association assoc, boolean pollForUpdates) {
        boolean was = changed;
        changed = false;
        return was;
    }

    @Override
    public void close() {
        if (notifier != null)
            notifier.close();
    }

    /**
     * A new child of the listed node: its row is added (marked added) when the filter allows it.
     */
    public synchronized void childAdd(Object parentKey, Long parentDbid, Long childDbid) {
        changed = true;
        HierarchicalDatasetTable table = getDatasourceHds().getCurrentTable();
        if (table == null || listNode == null || table.findHdsRow(String.valueOf(childDbid)) != null)
            return;
        try {
            CoreNode child = listNode.getSession().getNode(childDbid);
            if (getTemplate().getFilter() == null || getTemplate().getFilter().allowNode(child)) {
                HierarchicalDatasetRow row = buildRow(child);
                row.setAction(HierarchicalDatasetDescriptor.ADD);
                row.setChanged(true);
                table.append(row);
            }
        } catch (CoreNotFoundException e) {
            // gone again
        }
    }

    /** A child of the listed node was removed. */
    public synchronized void childChange(Object parentKey, Long parentDbid) {
        changed = true;
    }

    /** A row's node was deleted: the row is marked deleted. */
    public synchronized void nodeDelete(Object nodeKey, Long nodeDbid) {
        HierarchicalDatasetTable table = getDatasourceHds().getCurrentTable();
        HierarchicalDatasetRow row = table == null ? null : table.findHdsRow(String.valueOf(nodeKey));
        if (row != null) {
            row.setAction(HierarchicalDatasetDescriptor.DELETE);
            row.setChanged(true);
        }
        changed = true;
    }

    /** What a row's cells show changed: they are read again. */
    public synchronized void nodeAttrChange(Object nodeKey, Long nodeDbid, List<NodeAttribute> changedAttributes) {
        HierarchicalDatasetTable table = getDatasourceHds().getCurrentTable();
        HierarchicalDatasetRow row = table == null ? null : table.findHdsRow(String.valueOf(nodeKey));
        if (row != null) {
            for (HierarchicalDatasetCell cell : row.getCells())
                refreshCell(cell, true);
        }
    }

    public void nodeReload(Object nodeKey, Long nodeDbid, NodeAttribute attr) {
        nodeAttrChange(nodeKey, nodeDbid, null);
    }

    public void childMove(Object toParentKey, Long toParentDbid, Long childDbid) {
        childAdd(toParentKey, toParentDbid, childDbid);
    }

    public void nodeMove(Object nodeKey, Long nodeDbid, Long toParentDbid) {
        nodeDelete(nodeKey, nodeDbid);
    }

    public void propertyChange(Object nodeKey, Long nodeDbid, List<? extends Constant> changedProperties) {
    }

    /**
     * Adds a child to the listed node (see CoreNode.createNewChild) and writes the added values
     * through its cells' primitives.
     * @return the new child's row
     */
    @Override
    public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable)
            throws AbstractDataSourceCallbackException {
        if (listNode == null)
            throw new AbstractDataSourceCallbackException("The data source " + getDatasourceId() + " lists no node to add to");
        CoreNode node;
        try {
            node = listNode.createNewChild();
        } catch (CoreNotFoundException e) {
            throw new AbstractDataSourceCallbackException("No row could be added to " + listNode.getPath() + ": " + e.getMessage(), e);
        }
        write(atomicAddTransaction.getLinearValueList(), node);
        synchronized (this) {
            return buildRow(node);
        }
    }

    /** Writes each value through the primitive of its cell. */
    private void write(XmlChangeValue[] values, CoreNode node) throws AbstractDataSourceCallbackException {
        for (XmlChangeValue value : values) {
            for (CellTemplate template : cells) {
                if (template.id.equals(value.getPrimitiveId()))
                    write(template, node, value.getPrimitiveValue());
            }
        }
    }

    private static void write(CellTemplate template, CoreNode node, String value) throws AbstractDataSourceCallbackException {
        try {
            PrimitiveAssociation primitive = primitiveOf(template, node);
            if (primitive.isWritable())
                primitive.setValue(value);
        } catch (CoreExpressionException | CJDataValueFormatException e) {
            throw new AbstractDataSourceCallbackException("The value " + template.id + " could not be written: " + e.getMessage(), e);
        }
    }

    /** Deletes the row's node. */
    @Override
    public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow currentRow)
            throws AbstractDataSourceCallbackException {
        CoreNode node = ((CoreLinearHdsMapEntry) currentRow.getDataSourceMapping()).getMappedCoreNode();
        try {
            node.delete();
        } catch (CoreDatabaseException e) {
            throw new AbstractDataSourceCallbackException("The row " + currentRow.getId() + " could not be deleted: " + e.getMessage(), e);
        }
        return true;
    }

    /** Writes the row's changed values through its cells' primitives. */
    @Override
    public boolean updateRowCallback(OperationUpdate atomicUpdateTransaction, HierarchicalDatasetRow currentRow)
            throws AbstractDataSourceCallbackException {
        CoreNode node = ((CoreLinearHdsMapEntry) currentRow.getDataSourceMapping()).getMappedCoreNode();
        write(atomicUpdateTransaction.getLinearValueList(), node);
        return true;
    }
}
