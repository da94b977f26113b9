package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.common.foundation.ReorderableList;

import java.util.Comparator;

/**
 * A filterable list whose view can be sorted by one column of its items. The view stays sorted by
 * that column when it is filtered, reset or reordered; the list itself keeps its order.
 */
public class SortableFilterableList<E extends SortableFilterableList.Sortable> extends FilterableList<E> {

    /** An item that has a value to sort by in each column. */
    public interface Sortable {
        Comparable getColumnValue(int column);
    }

    private final boolean isSortable;
    /** The column the view is sorted by, or null while unsorted (also while the super constructor runs). */
    private Integer sortColumn;

    public SortableFilterableList(ReorderableList<E> list, boolean isSortable) {
        super(list);
        this.isSortable = isSortable;
    }

    /** Sorts the view by the column, ascending; does nothing when the list is not sortable. */
    public void sort(int column) {
        if (!isSortable)
            return;
        sortColumn = column;
        sortView();
    }

    @Override
    protected void refresh() {
        super.refresh();
        sortView();
    }

    private void sortView() {
        if (sortColumn == null)
            return;
        final int column = sortColumn;
        // List.sort is stable: items with equal values keep the list's order.
        viewList.sort((first, second) -> compare(first.getColumnValue(column), second.getColumnValue(column)));
    }

    @SuppressWarnings("unchecked")
    private static int compare(Comparable first, Comparable second) {
        if (first == null)
            return second == null ? 0 : -1;
        if (second == null)
            return 1;
        return first.compareTo(second);
    }
}
