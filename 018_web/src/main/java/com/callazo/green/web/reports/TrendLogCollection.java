package com.callazo.green.web.reports;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The trend logs one graph of a trend report shows together (of one unit).
 */
public class TrendLogCollection {

    private final List<CoreNode> trendlogs = new ArrayList<CoreNode>();

    void add(CoreNode trendlog) {
        trendlogs.add(trendlog);
    }

    /**
     * @return the trend log nodes in the order they were inserted
     */
    public Iterator getIterator() {
        return trendlogs.iterator();
    }
}
