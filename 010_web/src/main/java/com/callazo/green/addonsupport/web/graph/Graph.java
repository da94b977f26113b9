package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.web.Page;
import com.callazo.green.addonsupport.web.util.PolledChangeWatcher;

import java.util.List;

/**
 * A graph an add-on shows at a location, listed among the trends of its trend category.
 */
public interface Graph {
    /** The trend category a graph is listed under. */
    interface TrendCategory {
        String getReferenceName();
    }

    String getReferenceName();

    String getDisplayName();

    TrendCategory getTrendCategory();

    /** The graph's pages; the first is shown by default. */
    List<Page> getPages();

    /** Tells when the graph changed. */
    PolledChangeWatcher getWatcher();

    /** The path of the location the graph belongs to when not the one it is shown at; null for that one. */
    String getAlternateLocationPath();
}
