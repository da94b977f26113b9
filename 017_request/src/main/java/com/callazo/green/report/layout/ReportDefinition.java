package com.callazo.green.report.layout;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * A report definition (a report node below /defs/reports) as the web UI offers it: its category
 * (the value of its child "category"), whether users may run it at locations of their choice
 * ("~adhoc") and keep instances of it ("~persistent"), the trees ("~trees", a bit mask of tree
 * types; all when not set) and node types ("~nodetypes", comma-separated; all when not set) it may
 * be run at, and whether it has an enhanced layout (a child "layout"). The sources are the dbids of
 * the points a new instance (a custom trend graph) shows.
 */
public class ReportDefinition {
    static final NodeAttribute ADHOC = NodeAttribute.lookup("adhoc");
    static final NodeAttribute PERSISTENT = NodeAttribute.lookup("persistent");
    static final NodeAttribute TREES = NodeAttribute.lookup("trees");
    static final NodeAttribute NODE_TYPES = NodeAttribute.lookup("nodetypes");

    private final CoreReportNode reportNode;
    private final List<Long> sources = new ArrayList<Long>();

    /** @throws CoreNotFoundException when the node is no report */
    public ReportDefinition(CoreNode reportDefNode) throws CoreNotFoundException {
        if (!(reportDefNode instanceof CoreReportNode))
            throw new CoreNotFoundException(reportDefNode.getPath() + " is no report definition");
        reportNode = (CoreReportNode) reportDefNode;
    }

    public CoreNode getReportNode() {
        return reportNode;
    }

    public String getRefName() {
        return reportNode.getReferenceName();
    }

    public String getDisplayName() {
        return reportNode.getDisplayName();
    }

    /** The reference name of the report's category; "" when it has none. */
    public String getCategoryDefName() {
        try {
            return reportNode.getCategoryNode().getValueString().trim();
        } catch (CoreNotFoundException e) {
            return "";
        }
    }

    public boolean isAdhoc() {
        return reportNode.getBooleanAttribute(ADHOC);
    }

    public boolean isPersistant() {
        return reportNode.getBooleanAttribute(PERSISTENT);
    }

    /** Whether the report may be run in the tree of the type (see CoreNode.getTreeType). */
    public boolean hasTree(int treeType) {
        int trees = reportNode.getIntAttribute(TREES, -1);
        return trees == -1 || (trees & treeType) != 0;
    }

    /** Whether the report may be run at nodes of the type. */
    public boolean hasNode(int nodeType) {
        String types = reportNode.getAttribute(NODE_TYPES, "").trim();
        if (types.isEmpty())
            return true;
        for (String type : types.split(",")) {
            if (type.trim().equals(String.valueOf(nodeType)))
                return true;
        }
        return false;
    }

    /** The page that shows the report: the value of its child "facets"; "" when it has none. */
    public String getFacetPath() {
        try {
            return reportNode.getChild("facets").getValueString().trim();
        } catch (CoreNotFoundException e) {
            return "";
        }
    }

    public boolean hasLayoutDefinition() {
        return reportNode.hasChild("layout");
    }

    /**
     * The report's enhanced layout (see ReportLayoutDefinition).
     * @throws CoreNotFoundException when the report has none
     */
    public ReportLayoutDefinition getLayoutDefinition() throws CoreNotFoundException {
        return new ReportLayoutDefinition(reportNode.getChild("layout"), getDisplayName());
    }

    /** The display name of the report's category (among "#reportCategories"); its reference name when there is no such category. */
    public String getCategoryName() {
        String refName = getCategoryDefName();
        try {
            CoreNode categories = reportNode.getSession().getNode("#reportCategories");
            if (!refName.isEmpty() && categories.hasChild(refName))
                return categories.getChild(refName).getDisplayName();
        } catch (CoreNotFoundException e) {
            // no categories: the reference name stands
        }
        return refName;
    }

    /** The dbids of the points a new instance shows (a list the caller fills). */
    public List<Long> getSources() {
        return sources;
    }
}
