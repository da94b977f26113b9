package com.callazo.green.web.cjx.data;

import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.DataSetListener;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChange;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.util.UserDataElement;

/**
 * A data set sent to the page as XML: a root element holding one table of rows (and the clone rows
 * the page copies for new rows), each row holding cells, and a cell may hold a nested table.
 * Call reset before building. The changes a page sends back are applied through the data set's
 * listener (its data source), which carries them out and may refuse them.
 */
public class HierarchicalDataset {

    private final DataSetListener listener;
    private Document document;
    private HierarchicalDatasetTable currentTable;

    /**
     * A data set whose changes are applied as the page sent them.
     */
    public HierarchicalDataset() {
        this(null);
    }

    public HierarchicalDataset(DataSetListener listener) {
        this.listener = listener;
    }

    /**
     * Starts over with an empty document of one empty table.
     */
    public void reset() {
        document = DocumentHelper.createDocument(new UserDataElement(HierarchicalDatasetDescriptor.DATASET_ELEMENT.toString()));
        currentTable = new HierarchicalDatasetTable(this);
        document.getRootElement().add(currentTable.getElement());
    }

    public void setId(String id) {
        document.getRootElement().addAttribute(HierarchicalDatasetDescriptor.ID_ATTR.toString(), id);
        currentTable.setId(id);
    }

    /**
     * Tells the page whether it walks into the nested tables of the rows.
     */
    public void setRecurse(boolean recurse) {
        document.getRootElement().addAttribute(HierarchicalDatasetDescriptor.RECURSE_ATTR.toString(), Boolean.toString(recurse));
    }

    public HierarchicalDatasetTable getCurrentTable() {
        return currentTable;
    }

    public HierarchicalDatasetRow createRow(String rowId) {
        return new HierarchicalDatasetRow(this).setId(rowId);
    }

    public HierarchicalDatasetRow createCloneRow(String cloneRowId) {
        return new HierarchicalDatasetRow(this).setCloneId(cloneRowId).setClone(true);
    }

    public HierarchicalDatasetCell createCell(String cellId) {
        return new HierarchicalDatasetCell(this).setId(cellId);
    }

    /**
     * A table to nest in a row (see HierarchicalDatasetRow.append).
     */
    public HierarchicalDatasetTable createTable() {
        return new HierarchicalDatasetTable(this);
    }

    /**
     * Adds a data row to the end of the current table.
     */
    public void append(HierarchicalDatasetRow row) {
        currentTable.append(row);
    }

    /**
     * Adds a clone row to the current table.
     */
    public void appendClone(HierarchicalDatasetRow row) {
        currentTable.appendClone(row);
    }

    /**
     * Clears the changed marks of all rows and cells (none before the data set is first read).
     */
    public void clearChanges() {
        if (document == null) {
            return;
        }
        for (Iterator it = document.getRootElement().selectNodes(".//*[@" + HierarchicalDatasetDescriptor.CHANGED_ATTR + "]").iterator(); it.hasNext();) {
            org.dom4j.Element element = (org.dom4j.Element) it.next();
            element.remove(element.attribute(HierarchicalDatasetDescriptor.CHANGED_ATTR.toString()));
        }
    }

    /**
     * @return the data row of that id in the current table, or null
     */
    public HierarchicalDatasetRow findHdsRowElementBy(String rowId) {
        return currentTable.findHdsRow(rowId);
    }

    /**
     * Applies the changes of a page to the current table, in order: an added row is appended
     * (the row the listener gives; without a listener, a row of the sent values), a deleted row
     * removed and an updated row's cells given the sent values, each as far as the listener
     * agrees. Changes of rows the table does not hold are skipped. The listener is told when all
     * are carried out.
     */
    public void applyChanges(XmlChangeSet changes) throws AbstractDataSourceCallbackException {
        for (Iterator it = changes.getLinearChangeListIterator(); it.hasNext();) {
            XmlChange change = (XmlChange) it.next();
            if (change == null) {
                continue;
            }
            if (change instanceof OperationAdd) {
                HierarchicalDatasetRow row = listener != null
                        ? listener.addRowCallback((OperationAdd) change, currentTable)
                        : rowOf(change);
                if (row != null) {
                    currentTable.append(row);
                }
                continue;
            }
            HierarchicalDatasetRow row = currentTable.findHdsRow(change.getId());
            if (row == null) {
                continue;
            }
            if (change instanceof OperationDelete) {
                if (listener == null || listener.deleteRowCallback((OperationDelete) change, row)) {
                    currentTable.getDataElement().remove(row.getElement());
                }
            } else if (listener == null
                    || listener.updateRowCallback((OperationUpdate) change, row)) {
                for (XmlChangeValue value : change.getLinearValueList()) {
                    try {
                        row.getCell(value.getPrimitiveId()).setValue(value.getPrimitiveValue()).setChanged(true);
                    } catch (CellNotFoundException e) {
                        // a value the row has no cell for is not shown
                    }
                }
            }
        }
        if (listener != null) {
            listener.changesCompleteCallback(changes, currentTable);
        }
    }

    private HierarchicalDatasetRow rowOf(XmlChange change) {
        HierarchicalDatasetRow row = createRow(change.getId());
        for (XmlChangeValue value : change.getLinearValueList()) {
            row.append(createCell(value.getPrimitiveId()).setValue(value.getPrimitiveValue()));
        }
        return row;
    }

    public String asPrettyXml() {
        StringWriter out = new StringWriter();
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setTrimText(false);
        try {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(document);
            writer.flush();
        } catch (IOException e) {
            // a StringWriter does not fail
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /** The data set's document. */
    public Document getDoc() {
        return document;
    }

    /**
     * The data set as XML with only the rows of the current table marked changed (what a page that
     * showed it before needs).
     */
    public String getChanges() {
        Document copy = (Document) document.clone();
        org.dom4j.Element data = (org.dom4j.Element) copy.selectSingleNode(currentTable.getDataElement().getUniquePath());
        if (data != null) {
            for (Object o : new java.util.ArrayList<Object>(data.elements())) {
                org.dom4j.Element row = (org.dom4j.Element) o;
                if (row.attribute(HierarchicalDatasetDescriptor.CHANGED_ATTR.toString()) == null)
                    data.remove(row);
            }
        }
        return copy.getRootElement().asXML();
    }
}
