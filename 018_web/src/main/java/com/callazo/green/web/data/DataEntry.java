package com.callazo.green.web.data;

import com.callazo.green.common.CJException;

/**
 * One entry of the data a page shows as a tree or table (a node, a device found on a network, ...),
 * read and changed through its DataAccessLayer. A virtual entry stands for another entry (for
 * example a link to a node), given by getVirtualEntry.
 */
public interface DataEntry {

    DataAccessLayer getDataAccessLayer();

    Object getId();

    String getPath();

    Object getAttribute(DataAttribute attribute);

    boolean hasAttribute(DataAttribute attribute);

    void setAttribute(DataAttribute attribute, Object value) throws CJException;

    boolean isVirtual();

    DataEntry getVirtualEntry();
}
