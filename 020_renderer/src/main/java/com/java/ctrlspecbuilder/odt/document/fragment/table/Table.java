/*
 * Builds a table from a copy of a template's table. The constructor picks one existing row as the
 * pattern, takes it out of the copy and expands its cells into one entry per column. Each row
 * added later is a copy of that pattern, filled with text cells. When a row has fewer values than
 * the pattern has columns, the cells span columns and covered cells fill the gap.
 */
package com.java.ctrlspecbuilder.odt.document.fragment.table;

import com.java.ctrlspecbuilder.odt.document.Odf;
import com.java.ctrlspecbuilder.odt.document.fragment.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A table made from a table template: the template's header and fixed rows, then the rows added,
 * each made after the template's pattern row. A row with fewer cells than the pattern has its
 * cells widened (spanning columns) to fill the width, the first cells taking the extra columns.
 */
public class Table extends Fragment {
    private final Element table;
    private final Element rowContainer;
    private final Element patternRow;
    private final List<Element> patternCells = new ArrayList<Element>();

    public Table(TableTemplate template) {
        table = template.copyTable();
        Element pattern = null;
        Element anyRow = null;
        // Rows are visited in document order, so the last row outside table-header-rows becomes
        // the pattern. anyRow records the last row of any kind.
        for (Node node : (List<Node>) table.selectNodes(".//*[local-name()='table-row']")) {
            Element row = (Element) node;
            if (!Odf.isTable(row, "table-row") || row.getParent() == null) {
                continue;
            }
            anyRow = row;
            if (!Odf.isTable(row.getParent(), "table-header-rows")) {
                pattern = row;
            }
        }
        // Detaching the pattern keeps it out of the output. Its former parent, either the table or
        // a row group, receives the added rows at its end.
        if (pattern != null) {
            rowContainer = pattern.getParent();
            pattern.detach();
            patternRow = pattern;
        } else if (anyRow != null) {
            rowContainer = table;
            patternRow = anyRow.createCopy();
        } else {
            rowContainer = table;
            patternRow = table.addElement(Odf.table("table-row"));
            patternRow.detach();
            patternRow.addElement(Odf.table("table-cell")).addElement(Odf.text("p"));
        }
        // Example: a cell with number-columns-repeated 3 becomes three copies without that
        // attribute. A missing or unparsable count counts as 1.
        for (Element cell : (List<Element>) patternRow.elements()) {
            if (Odf.isTable(cell, "table-cell") || Odf.isTable(cell, "covered-table-cell")) {
                int repeated = parseInt(cell.attributeValue(Odf.table("number-columns-repeated")), 1);
                for (int i = 0; i < repeated; i++) {
                    Element single = cell.createCopy();
                    Node attribute = single.attribute(Odf.table("number-columns-repeated"));
                    if (attribute != null) {
                        attribute.detach();
                    }
                    patternCells.add(single);
                }
            }
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public String getName() {
        return table.attributeValue(Odf.table("name"));
    }

    /**
     * The number of columns, as the pattern row has them.
     */
    public int getColumnCount() {
        return patternCells.size();
    }

    @Override
    public List<Element> getElements() {
        return Collections.singletonList(table);
    }

    /**
     * Adds one table row for each inner list; the items of an inner list are the texts of its
     * cells, in order ("\n" gives a line break).
     */
    public void addRow(List<? extends List> rows) {
        for (List cells : rows) {
            addSingleRow(cells);
        }
    }

    private void addSingleRow(List cells) {
        Element row = patternRow.createCopy();
        row.clearContent();
        // Example: with 5 columns and 2 values, span is 5/2 = 2, plus 1 for i below 5%2 = 1,
        // giving spans 3 and 2. With as many values as columns or more, each span is 1. With no
        // values, an empty row is added.
        int columns = patternCells.size();
        int count = cells.size();
        int column = 0;
        for (int i = 0; i < count; i++) {
            int span = 1;
            if (count < columns) {
                span = columns / count + (i < columns % count ? 1 : 0);
            }
            // Values beyond the column count reuse the last pattern cell.
            Element patternCell = patternCells.get(Math.min(column, columns - 1));
            // Copying under the table-cell name turns even a covered-cell pattern into a real cell
            // that keeps its attributes. The pattern's first paragraph is kept so that its style
            // carries over.
            Element cell = patternCell.createCopy(Odf.table("table-cell"));
            Element paragraph = cell.element(Odf.text("p"));
            cell.clearContent();
            Element p = paragraph != null ? paragraph.createCopy() : cell.addElement(Odf.text("p"));
            p.clearContent();
            // A copied paragraph is detached, while one made by addElement is already in the cell.
            if (p.getParent() == null) {
                cell.add(p);
            }
            Object value = cells.get(i);
            Odf.appendText(p, value == null ? "" : value.toString());
            cell.addAttribute(Odf.office("value-type"), "string");
            if (span > 1) {
                cell.addAttribute(Odf.table("number-columns-spanned"), Integer.toString(span));
            }
            row.add(cell);
            // Each column the cell spans past its first is filled by a covered cell, so every row
            // keeps the pattern's width.
            for (int covered = 1; covered < span; covered++) {
                row.addElement(Odf.table("covered-table-cell"));
            }
            column += span;
        }
        rowContainer.add(row);
    }
}
