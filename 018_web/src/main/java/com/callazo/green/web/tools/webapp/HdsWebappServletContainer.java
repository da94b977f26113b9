/*
 * Collects the servlets of one web application, each with its request statistics, into a
 * hierarchical dataset with id "servlets" that is kept in one field. The constructor sets it up
 * with a "Name" sorter and a "defaultClone" template row. Each addRow call turns one ServletBean
 * into a row whose cells are all marked changed. The row is then flagged ADD. sort,
 * clearChangeFlags, asPayload and rowCount then work on that same dataset, so rows must be added
 * before sorting or writing the XML payload.
 */
package com.callazo.green.web.tools.webapp;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameters;

/**
 * Holds the servlets of one web application (the details of the web app list) as a hierarchical
 * dataset with id "servlets", sorted by name.
 */
public class HdsWebappServletContainer {
    private static final CJTrace trace = new CJTrace(HdsWebappServletContainer.class);
    /**
     * Cell order for every row: addRow pairs COLUMNS[i] with values[i], so both lists must keep
     * the same length and order.
     */
    private static final String[] COLUMNS = {"Name", "ProcessingTime", "MaxTime", "Requests", "Errors", "LoadTime", "ClassLoadTime"};
    private final HierarchicalDataset servletDataset;

    /**
     * The "Name" sorter is built from the session operator's user locale.
     */
    public HdsWebappServletContainer(UserSession userSession) {
        servletDataset = new HierarchicalDataset();
        servletDataset.reset();
        servletDataset.setId("servlets");
        servletDataset.setRecurse(false);
        servletDataset.getCurrentTable().setCurrentSortOrderAscending();
        servletDataset.getCurrentTable().addSorter("Name", new StringWithNumbersComparator(userSession.getOperator().getUserLocale()));
        // The template row has the same columns as every data row, and addRow points each row at
        // it through setCloneId.
        servletDataset.appendClone(buildRow("defaultClone"));
    }

    /**
     * Creates a row with one cell for each column, in COLUMNS order, without appending it to the
     * dataset.
     */
    private HierarchicalDatasetRow buildRow(String id) {
        HierarchicalDatasetRow row = servletDataset.createRow(id);
        for (String column : COLUMNS)
            row.append(servletDataset.createCell(column));
        return row;
    }

    /** Adds the servlet's row, all cells marked changed. */
    public void addRow(String id, ServletBean servlet) {
        // Rows added here are not delayed and use the "defaultClone" template.
        HierarchicalDatasetRow row = buildRow(id).setDelayed(false).setCloneId("defaultClone");
        String[] values = {servlet.getName(), String.valueOf(servlet.getProcessingTime()), String.valueOf(servlet.getMaxTime()),
                String.valueOf(servlet.getRequests()), String.valueOf(servlet.getErrors()), String.valueOf(servlet.getLoadTime()),
                String.valueOf(servlet.getClassLoadTime())};
        // If a cell is missing, the loop stops there and later cells keep no value. The error is
        // traced only in verbose mode, and the row is appended anyway.
        try {
            for (int i = 0; i < COLUMNS.length; i++)
                row.getCell(COLUMNS[i]).setValue(values[i]).setChanged(true);
        } catch (CellNotFoundException e) {
            if (trace.verbose) trace.error(e.getMessage(), e);
        }
        // Every added row carries the ADD action and is marked changed.
        row.setAction(HierarchicalDatasetDescriptor.ADD);
        row.setChanged(true);
        servletDataset.append(row);
    }

    public void clearChangeFlags() {
        servletDataset.clearChanges();
    }

    /** Sorts the rows by the sort order the query parameters give. */
    public void sort(QueryParameters sortParams) {
        // Adds the sort that the query parameters ask for to the table, then sorts its rows.
        servletDataset.getCurrentTable().addCurrentSort(sortParams);
        servletDataset.getCurrentTable().sort();
    }

    public SimpleXmlStringPayload asPayload() {
        return new SimpleXmlStringPayload(servletDataset.asPrettyXml());
    }

    public int rowCount() {
        return servletDataset.getCurrentTable().rowCount();
    }
}
