package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties (see ChangeProperty) of one node that changed, as told to
 * ChangeWatchContext.propertyChanged.
 */
public class Change {
    final Long dbid;
    final List<ChangeProperty> properties = new ArrayList<ChangeProperty>();

    /** @param dbid the database id of the node whose properties changed */
    public Change(Long dbid) {
        this.dbid = dbid;
    }

    /** A change of one property of the node. */
    public Change(Long dbid, ChangeProperty property) {
        this(dbid);
        add(property);
    }

    public void add(ChangeProperty property) {
        properties.add(property);
    }
}
