package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreNode;

/**
 * A trend log of the tree seen as a trend: a node of a trend log type (TREND_LOG_TYPES) whose
 * children are the trend log's properties: object_identifier ("trend_log:7"), object_name,
 * buffer_size, log_interval (in hundredths of a second; 0 for a change-of-value log),
 * notification_threshold, log_enable ("false" when off) and historian_enabled ("true" when its
 * samples are kept in the trend database). Its hidden child "~trendtype" holds the kind of value
 * it logs (ANALOG, ENUM) and "~color" whether an analog value is a color.
 */
public class TrendAdapter {
    /** The node types of trend logs. */
    static final short[] TREND_LOG_TYPES = {230, 76};
    /** A trend of an enumerated value. */
    public static final short ENUM = 1;
    /** A trend of an analog value. */
    public static final short ANALOG = 5;

    private final CoreNode node;

    private TrendAdapter(CoreNode node) {
        this.node = node;
    }

    /** Whether the node is a trend log. */
    public static boolean isTrendNode(CoreNode node) {
        short type = node.getNodeType();
        for (short trendType : TREND_LOG_TYPES) {
            if (type == trendType)
                return true;
        }
        return false;
    }

    /**
     * The trend of the node: the node itself when it is a trend log, else its first child that
     * is one.
     * @throws IllegalArgumentException when there is neither
     */
    public static TrendAdapter getMyAdapter(CoreNode node) {
        if (isTrendNode(node))
            return new TrendAdapter(node);
        for (CoreNode child : node.getChildren()) {
            if (isTrendNode(child))
                return new TrendAdapter(child);
        }
        throw new IllegalArgumentException("No trend log at " + node);
    }

    public CoreNode getNode() {
        return node;
    }

    /** Whether the trend log is logging (log_enable is not "false"). */
    public boolean isEnabled() {
        return !"false".equalsIgnoreCase(child("log_enable"));
    }

    /** Whether the trend's samples are kept in the trend database (historian_enabled is "true"). */
    public boolean isHistorical() {
        return "true".equalsIgnoreCase(child("historian_enabled"));
    }

    /** The kind of value logged (ANALOG, ENUM); 0 when unknown. */
    public short getTrendType() {
        try {
            return Short.parseShort(child("~trendtype").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether the analog value logged is a color. */
    public boolean isColorType() {
        return "true".equalsIgnoreCase(child("~color"));
    }

    private String child(String name) {
        try {
            return node.getChild(name).getValueString();
        } catch (com.callazo.green.core.data.CoreNotFoundException e) {
            return "";
        }
    }
}
