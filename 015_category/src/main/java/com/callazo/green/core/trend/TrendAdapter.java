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

    /**
     * The node that switches the trend log on and off (its log_enable child).
     * @throws com.callazo.green.core.data.CoreNotFoundException when it has none
     */
    public CoreNode getEnabledNode() throws com.callazo.green.core.data.CoreNotFoundException {
        return node.getChild("log_enable");
    }

    /**
     * The node of the point the trend logs: the trend log's parent; it gives the trend its name.
     * @throws com.callazo.green.core.data.CoreNotFoundException when the trend log has no parent
     */
    public CoreNode getDisplayNameSource() throws com.callazo.green.core.data.CoreNotFoundException {
        CoreNode parent = node.getParent();
        if (parent == null)
            throw new com.callazo.green.core.data.CoreNotFoundException("Trend log " + node.getPath() + " has no point");
        return parent;
    }

    /** The node that stands for the trend in reports: the point it logs (its parent), else the trend log itself. */
    public CoreNode getReportIdentityNode() {
        CoreNode parent = node.getParent();
        return parent == null ? node : parent;
    }

    /** The name the trend is shown by in reports: the description given, else the point's display name. */
    public String getReportDisplayName(String description) {
        if (description != null && !description.isEmpty())
            return description;
        CoreNode parent = node.getParent();
        return parent == null ? node.getDisplayName() : parent.getDisplayName();
    }

    /**
     * Whether the point decides if the trend is seen on the network: it has a Network_Visible
     * child, or (as a node of type 273) the option use_orphan_trend_net_visible is "true".
     * @throws com.callazo.green.core.data.CoreNotFoundException when the trend log has no point
     */
    public boolean isTrendVisiblityDeterminedByParent() throws com.callazo.green.core.data.CoreNotFoundException {
        return visibilityNode() != null;
    }

    /**
     * Whether the point makes the trend seen on the network (its visibility node is "true"); true
     * when the point does not decide it.
     * @throws com.callazo.green.core.data.CoreNotFoundException when the trend log has no point
     */
    public boolean isNetworkVisible() throws com.callazo.green.core.data.CoreNotFoundException {
        CoreNode visibility = visibilityNode();
        return visibility == null || "true".equalsIgnoreCase(visibility.getValueString().trim());
    }

    /** The node that says whether the trend is seen on the network; null when the point has none. */
    private CoreNode visibilityNode() throws com.callazo.green.core.data.CoreNotFoundException {
        CoreNode parent = getDisplayNameSource();
        try {
            if (parent.getNodeType() == 273 && parent.hasChild("option_present_flags")
                    && parent.getChild("option_present_flags").hasChild("use_orphan_trend_net_visible")) {
                if (!"true".equals(parent.getChild("option_present_flags").getChild("use_orphan_trend_net_visible").getValueString()))
                    return null;
                String name = node.getReferenceName().equals("zone_temp_trend_log") ? "zone_trend_network_visible"
                        : node.getReferenceName().equals("occ_status_trend_log") ? "occ_trend_network_visible" : null;
                return name != null && parent.hasChild(name) ? parent.getChild(name) : null;
            }
            return parent.hasChild("Network_Visible") ? parent.getChild("Network_Visible") : null;
        } catch (com.callazo.green.core.data.CoreNotFoundException e) {
            return null;
        }
    }

    private String child(String name) {
        try {
            return node.getChild(name).getValueString();
        } catch (com.callazo.green.core.data.CoreNotFoundException e) {
            return "";
        }
    }
}
