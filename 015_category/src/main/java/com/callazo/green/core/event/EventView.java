package com.callazo.green.core.event;

/**
 * How a range of events is shown: its view type (1 by time, 2 by incident, 3 as a to-do list),
 * which sets its sort order, and its filter.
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

    /** The sort order of the view: the same number as its type. */
    public int getSortOrder() {
        return type;
    }

    public EventFilter getFilter() {
        return filter;
    }

    public void setFilter(EventFilter filter) {
        this.filter = filter;
    }
}
