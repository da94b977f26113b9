package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.EquipmentBase;
import com.callazo.salamander.foundation.project.Point;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.fragment.table.Table;
import com.java.ctrlspecbuilder.odt.document.fragment.table.TableTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds an equipment's point list table from the "PointList" table template: one row per point
 * with its name, type, and "X" in the trend, alarm and graphic columns where they apply.
 */
public class PointListWriter {

    public static final String TEMPLATE_NAME = "PointList";

    /**
     * @throws IllegalStateException when the document has no "PointList" table template
     */
    public Table write(Document document, EquipmentBase equipment) {
        Object template = document.getTemplates().getTemplate(TEMPLATE_NAME);
        if (!(template instanceof TableTemplate)) {
            throw new IllegalStateException("Table template '" + TEMPLATE_NAME + "' not found in template '" + document.getName() + "'.");
        }
        Table table = new Table((TableTemplate) template);
        List<List> rows = new ArrayList<List>();
        for (Point point : equipment.getPoints().getPoints()) {
            rows.add(Arrays.asList(
                    StringUtility.decodeNumericEntities(point.getDisplayName()),
                    point.getType() == null ? "" : point.getType().toString(),
                    point.isTrend() ? "X" : "",
                    point.isAlarm() ? "X" : "",
                    point.isShowOnGraphic() ? "X" : ""));
        }
        table.addRow(rows);
        return table;
    }
}
