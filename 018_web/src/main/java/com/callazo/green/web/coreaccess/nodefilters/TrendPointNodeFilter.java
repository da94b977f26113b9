package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.TrendAdapter;

/**
 * Allows the trend logs and the points that have one.
 */
public class TrendPointNodeFilter implements NodeFilter {

    public boolean allowNode(CoreNode node) {
        if (TrendAdapter.isTrendNode(node))
            return true;
        for (CoreNode child : node.getChildren())
            if (TrendAdapter.isTrendNode(child))
                return true;
        return false;
    }
}
