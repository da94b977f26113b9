package com.callazo.green.core.event;

/**
 * How a range of events is shown: its view type (1 by time, 2 by incident, 3 as a to-do list),
 * which sets its sort order, and its filter. A sort order lists the record fields compared, in
 * turn: 8 the record id, 9 the to-do sort, 10 the incident's first record id; a positive key sorts
 * ascending, a negative one descending.
 */
public class EventView {
    private final int type;
    private EventFilter filter;

    public EventView(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The sort keys of the view: newest first; by incident (then newest) or by to-do (then incident, newest). */
    public int[] getSortOrder() {
        switch (type) {
            case 2:
                return new int[]{-10, -8};
            case 3:
                return new int[]{9, -10, -8};
            default:
                return new int[]{-8};
        }
    }

    public EventFilter getFilter() {
        return filter;
    }

    public void setFilter(EventFilter filter) {
        this.filter = filter;
    }
}
