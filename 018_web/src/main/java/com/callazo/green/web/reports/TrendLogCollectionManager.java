package com.callazo.green.web.reports;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorts the trend logs of a trend report into its graphs: after regroupByUnitType each graph holds
 * the logs of one unit (the value of a log's "units" child; logs without one share a graph), in
 * the order the units first appear.
 */
public class TrendLogCollectionManager {

    private final List<CoreNode> trendlogs = new ArrayList<CoreNode>();
    private List<TrendLogCollection> subgraphs = new ArrayList<TrendLogCollection>();

    public void insertNode(CoreNode trendlog) {
        trendlogs.add(trendlog);
    }

    private static String unitsOf(CoreNode trendlog) {
        if (trendlog.hasChild("units")) {
            String units = trendlog.getExpectedChild("units").getValueString();
            return units == null ? "" : units;
        }
        return "";
    }

    public void regroupByUnitType() {
        Map<String, TrendLogCollection> byUnits = new LinkedHashMap<String, TrendLogCollection>();
        for (CoreNode trendlog : trendlogs) {
            String units = unitsOf(trendlog);
            TrendLogCollection collection = byUnits.get(units);
            if (collection == null) {
                collection = new TrendLogCollection();
                byUnits.put(units, collection);
            }
            collection.add(trendlog);
        }
        subgraphs = new ArrayList<TrendLogCollection>(byUnits.values());
    }

    /**
     * @return the graphs' collections (empty before regroupByUnitType)
     */
    public List<TrendLogCollection> getSubgraphs() {
        return subgraphs;
    }
}
