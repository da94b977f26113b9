package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * Chooses the nodes a list or tree shows.
 */
public interface NodeFilter {

    boolean allowNode(CoreNode node);
}
