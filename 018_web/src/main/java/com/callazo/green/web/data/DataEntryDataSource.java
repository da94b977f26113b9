package com.callazo.green.web.data;

import com.callazo.green.common.CJIO;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.DataSetListener;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.trees.ContentHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table (a hierarchical data set of one table) of data entries for a page: one row per entry,
 * one cell per column handler holding the handler's content of the entry. Hands the page the whole
 * table or the rows added, changed and deleted since it last did; the page's edits go to the
 * listener.
 */
public class DataEntryDataSource {
    private static final String CLONE_ID = "defaultClone";

    private final String id;
    private final DataSetListener listener;
    private final List<? extends ContentHandler> handlers;
    private final boolean selectable;
    private HierarchicalDataset dataSet;
    private final Map<Object, String> rowIds = new HashMap<Object, String>();
    private final Map<String, Object> entryIds = new HashMap<String, Object>();
    private int nextRow;

    /**
     * @param selectable whether the page lets the user select the rows
     */
    public DataEntryDataSource(String id, DataSetListener listener, List<? extends ContentHandler> handlers, boolean selectable) {
        this.id = id;
        this.listener = listener;
        this.handlers = new ArrayList<ContentHandler>(handlers);
        this.selectable = selectable;
        resetDataSet();
    }

    /** Starts over with an empty table (its sorters too). */
    public synchronized void resetDataSet() {
        dataSet = new HierarchicalDataset(listener);
        dataSet.reset();
        dataSet.setId(id);
        dataSet.setRecurse(false);
        HierarchicalDatasetRow clone = dataSet.createRow(CLONE_ID);
        for (ContentHandler handler : handlers)
            clone.append(dataSet.createCell(handler.getKey()));
        dataSet.appendClone(clone);
        rowIds.clear();
        entryIds.clear();
    }

    public HierarchicalDataset getDataSet() {
        return dataSet;
    }

    public HierarchicalDatasetTable getTable() {
        return dataSet.getCurrentTable();
    }

    /** The id of the entry of the row; null for a row of no entry. */
    public synchronized Object getEntryIdForRow(String rowId) {
        return entryIds.get(rowId);
    }

    /** The id of the row of the entry of the id; null when the table has none. */
    public synchronized String getRowId(Object entryId) {
        return rowIds.get(entryId);
    }

    /** Adds the entry's row, or gives its row the entry's content anew (marking the cells that changed). */
    public synchronized void addRow(DataEntry entry) {
        String rowId = rowIds.get(entry.getId());
        HierarchicalDatasetRow row = rowId == null ? null : dataSet.getCurrentTable().findHdsRow(rowId);
        if (row == null) {
            rowId = "row" + (nextRow++);
            row = dataSet.createRow(rowId).setCloneId(CLONE_ID).setSelectable(selectable);
            for (ContentHandler handler : handlers)
                row.append(dataSet.createCell(handler.getKey()).setValue(content(handler, entry)).setChanged(true));
            row.setAction(HierarchicalDatasetDescriptor.ADD);
            row.setChanged(true);
            dataSet.append(row);
            rowIds.put(entry.getId(), rowId);
            entryIds.put(rowId, entry.getId());
            return;
        }
        for (ContentHandler handler : handlers) {
            String value = content(handler, entry);
            try {
                HierarchicalDatasetCell cell = row.getCell(handler.getKey());
                if (!value.equals(cell.getValue())) {
                    cell.setValue(value).setChanged(true);
                    row.setChanged(true);
                }
            } catch (CellNotFoundException e) {
                row.append(dataSet.createCell(handler.getKey()).setValue(value).setChanged(true));
                row.setChanged(true);
            }
        }
    }

    private static String content(ContentHandler handler, DataEntry entry) {
        Object data = handler.getData(entry, null);
        return data == null ? "" : data.toString();
    }

    /** Marks the row of the entry of the id deleted; the next changes carry the deletion. */
    public synchronized void deleteRow(Object entryId) {
        String rowId = rowIds.remove(entryId);
        if (rowId == null)
            return;
        entryIds.remove(rowId);
        HierarchicalDatasetRow row = dataSet.getCurrentTable().findHdsRow(rowId);
        if (row != null) {
            row.setAction(HierarchicalDatasetDescriptor.DELETE);
            row.setChanged(true);
        }
    }

    /**
     * The rows added, changed or deleted since the last call (a CHANGES element of the table), the
     * changed cells of each; deleted rows leave the table.
     */
    public synchronized XmlChangeSet getChangesAndClear() {
        StringBuilder xml = new StringBuilder("<CHANGES id=\"").append(CJIO.xml(id)).append("\">");
        List<HierarchicalDatasetRow> deleted = new ArrayList<HierarchicalDatasetRow>();
        for (Object o : dataSet.getCurrentTable().getDataElement().elements()) {
            HierarchicalDatasetRow row = (HierarchicalDatasetRow) ((org.dom4j.Element) o).getData();
            if (row == null || !row.isChanged())
                continue;
            xml.append("<ROW id=\"").append(CJIO.xml(row.getId())).append("\" action=\"").append(row.getAction()).append("\">");
            if (row.getAction() == HierarchicalDatasetDescriptor.DELETE) {
                deleted.add(row);
            } else {
                for (HierarchicalDatasetCell cell : row.getCells()) {
                    if (cell.isChanged())
                        xml.append("<VALUE id=\"").append(CJIO.xml(cell.getId())).append("\">").append(CJIO.xml(cell.getValue())).append("</VALUE>");
                }
            }
            xml.append("</ROW>");
        }
        xml.append("</CHANGES>");
        for (HierarchicalDatasetRow row : deleted)
            dataSet.getCurrentTable().getDataElement().remove(row.getElement());
        dataSet.clearChanges();
        for (Object o : dataSet.getCurrentTable().getDataElement().elements()) {
            HierarchicalDatasetRow row = (HierarchicalDatasetRow) ((org.dom4j.Element) o).getData();
            if (row != null)
                row.setAction(null);
        }
        return new XmlChangeSet(xml.toString());
    }
}
