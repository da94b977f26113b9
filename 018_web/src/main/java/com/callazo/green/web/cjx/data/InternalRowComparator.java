/*
 * Orders a table's row elements when the table sorts them. Rows whose action is DELETE always go
 * after the other rows. Among rows with the same delete status, the configured comparators are
 * tried in list order on the cells with each entry's id, and the first nonzero result decides.
 * Descending order negates only that value result.
 */
package com.callazo.green.web.cjx.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.cjx.CellNotFoundException;

import java.util.Comparator;
import java.util.List;

import org.dom4j.Element;

// Comparator used internally when a HierarchicalDatasetTable sorts its rows.

class InternalRowComparator implements Comparator<Element> {
    private static final CJTrace trace = new CJTrace(InternalRowComparator.class);

    HierarchicalDatasetTable tableToSort;
    /**
     * This stores the list passed in, so it holds the table's list itself rather than a copy.
     */
    List<ComparatorEntry> currentOrderedValueComparators;
    SortOrder currentSortOrder;

    /**
     * Pairs a cell id with the comparator that is applied to the values of the two rows' cells
     * with that id.
     */
    protected static class ComparatorEntry {
        String valueId;
        Comparator valueComparator;

        public ComparatorEntry(String valueId, Comparator<HierarchicalDatasetCell> valueComparator) {
            this.valueId = valueId;
            this.valueComparator = valueComparator;
        }
    }

    protected enum SortOrder {ascending, descending}

    public InternalRowComparator(HierarchicalDatasetTable tableToSort,
                                 List<ComparatorEntry> currentOrderedValueComparators, SortOrder currentSortOrder) {
        this.tableToSort = tableToSort;
        this.currentOrderedValueComparators = currentOrderedValueComparators;
        this.currentSortOrder = currentSortOrder;
    }

    /**
     * Returns 1 when only row1 is DELETE, so row1 sorts after row2. Returns -1 when only row2 is
     * DELETE, and 0 when both or neither are.
     */
    private int internalCompare(HierarchicalDatasetRow row1, HierarchicalDatasetRow row2) {

        if (row1.getAction().equals(HierarchicalDatasetDescriptor.DELETE)) {
            if (row2.getAction().equals(HierarchicalDatasetDescriptor.DELETE)) {
                return 0; // both delete
            }
            return 1; // 1 only is deleted, always greater.
        }
        if (row2.getAction().equals(HierarchicalDatasetDescriptor.DELETE)) {
            return -1; // 2 only is deleted, 2 is greater.
        }
        return 0; // neither is deleted
    }

    // Both elements are assumed to be row nodes; otherwise the cast of getData() throws a ClassCastException.
    @Override
    public int compare(Element row1, Element row2) {

        HierarchicalDatasetRow hdsRow1 = (HierarchicalDatasetRow) row1.getData();
        HierarchicalDatasetRow hdsRow2 = (HierarchicalDatasetRow) row2.getData();

        int compareResult = internalCompare(hdsRow1, hdsRow2);

        if (compareResult == 0) {

            // If either row lacks the cell, getCell throws and that entry is skipped. Because the
            // loop stops at the first nonzero result, compareResult is still 0 when a later entry
            // is tried.
            for (ComparatorEntry comparatorEntry : currentOrderedValueComparators) {

                try {
                    HierarchicalDatasetCell cell1 = hdsRow1.getCell(comparatorEntry.valueId);
                    HierarchicalDatasetCell cell2 = hdsRow2.getCell(comparatorEntry.valueId);

                    compareResult = comparatorEntry.valueComparator.compare(cell1.getValue(), cell2.getValue());

                    if (compareResult != 0) {
                        break;
                    }
                } catch (CellNotFoundException e) {
                    // a row lacks this cell; try the next comparator
                }
            }
            // A comparator result of -3 becomes 3 when descending. This runs only after the delete
            // check ties, so deleted rows stay last in both orders.
            compareResult = (currentSortOrder == SortOrder.ascending) ? (compareResult) : (0 - compareResult);

            return compareResult;
        }

        return compareResult;
    }
}
