package com.callazo.green.web.discovery.tasks;

import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.GenericDataAttribute;

/**
 * The columns of the table of network tasks (see NetworkTaskTableData); a column's key on the page
 * is the constant's name.
 */
public enum NetworkTaskAttribute {
    /** the order of the rows: a group's priority, a task's group and own priority */
    SORT,
    /** "true" for a group's row */
    IS_NETWORK,
    /** the state, as html */
    STATE_DISPLAY,
    /** why a task failed */
    STATE_DETAILS,
    /** "true" when a group's tasks are shown */
    IS_EXPANDED,
    /** the id of the row's group */
    GROUP_ID,
    /** the row's location, as html */
    LOCATION,
    /** the model of a task's device */
    MODEL;

    private final DataAttribute attr = GenericDataAttribute.create(this);

    public DataAttribute attr() {
        return attr;
    }
}
