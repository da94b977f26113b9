package com.callazo.green.core.field;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.TrendAdapter;

/**
 * A node asked for in a trend data session with the trend that gives its values there.
 */
public class HistorianTrendAdapter {
    private final CoreNode requestNode;
    private final TrendAdapter trend;
    /** How the trend's samples were read: how many and how long it took (-1 before they are). */
    long samples = -1;
    long retrieveMillis = -1;

    HistorianTrendAdapter(CoreNode requestNode, TrendAdapter trend) {
        this.requestNode = requestNode;
        this.trend = trend;
    }

    /** The node asked for. */
    public CoreNode getRequestNode() {
        return requestNode;
    }

    public TrendAdapter getTrendAdapter() {
        return trend;
    }

    /** The trend log, how many samples of it are kept and how long reading them took. */
    public String getCacheStatistics() {
        return "Trend: " + trend.getNode().getPath() + "\r\n"
                + (samples < 0 ? "Samples: not read" : "Samples: " + samples + " read in " + retrieveMillis + " milliseconds");
    }

    @Override
    public String toString() {
        return requestNode.getPath() + " <- " + trend.getNode().getPath();
    }
}
