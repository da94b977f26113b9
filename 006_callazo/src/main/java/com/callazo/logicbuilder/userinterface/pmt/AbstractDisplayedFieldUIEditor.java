package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.green.toolscommon.utility.foundation.SortableFilterableList;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;

/**
 * One row of the point table: the components that show the row's displayed fields, one a column.
 * The row sorts by the text its components show.
 */
public abstract class AbstractDisplayedFieldUIEditor implements SortableFilterableList.Sortable {

    /** @return the component showing the row's field in the column. */
    public abstract ComparableDisplayedFieldUIComponent getUIComponent(int column);

    /**
     * The row is done with.
     *
     * @param keep false when the row was taken out of the table
     */
    public abstract void postProcess(boolean keep);

    public Comparable getColumnValue(int column) {
        return getUIComponent(column);
    }
}
