package com.callazo.green.report.layout;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * The data source of a report layout (its child "datasource"): the rows of the report are the
 * result elements named by its "schema" (the request kind, e.g. "audit-record"), shown in the
 * columns below its "columns".
 */
public class DatasourceLayout {
    private final CoreNode node;
    private final ReportLayoutDefinition layout;
    private final List<ReportColumn> columns = new ArrayList<ReportColumn>();

    DatasourceLayout(CoreNode node, ReportLayoutDefinition layout) {
        this.node = node;
        this.layout = layout;
        try {
            for (CoreNode column : node.getChild("columns").getSortedChildren())
                columns.add(new ReportColumn(column, layout));
        } catch (CoreNotFoundException e) {
            // no columns
        }
    }

    /** The element name of the rows in the results. */
    public String getDatasourceSchemaRef() {
        return ReportLayoutDefinition.text(node, "schema", "");
    }

    public int getColumnCount() {
        return columns.size();
    }

    public List<ReportColumn> getColumnList() {
        return columns;
    }

    public ReportColumn getReportColumn(int index) {
        return columns.get(index);
    }

    public ReportLayoutDefinition getReportLayoutDef() {
        return layout;
    }
}
