/*
 * Builds data sets in memory and reads change documents from XML strings, with no server involved.
 * The helper row creates a row holding one name cell and sets its value. The sort test gives rows
 * a sort order and checks their positions, the sibling attribute on their elements and a lookup by
 * value. The change-set tests parse CHANGES documents: the operation type of each row, the values
 * and nested tables of an update, and that a row with an unknown action is dropped. The last test
 * checks that broken query XML reads as an empty query.
 */
package com.callazo.green.web.cjx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChange;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

/**
 * The data islands of the pages: a data set sent to a page, and the changes a page sends back.
 */
class DataIslandTest {

    /**
     * The cell is created as "name" but read back as "NAME" without a CellNotFoundException, so
     * the cell lookup here does not tell the two cases apart.
     */
    private static HierarchicalDatasetRow row(HierarchicalDataset hds, String id, String name) throws CellNotFoundException {
        HierarchicalDatasetRow row = hds.createRow(id).append(hds.createCell("name"));
        row.getCell("NAME").setValue(name);
        return row;
    }

    /** Sorting keeps deleted rows last and re-links each row to the one before it. */
    @Test
    void sortPutsDeletedRowsLastAndRelinksSiblings() throws CellNotFoundException {
        HierarchicalDataset hds = new HierarchicalDataset();
        // Each test calls reset on a new data set before building on it.
        hds.reset();
        hds.setId("views");
        HierarchicalDatasetTable table = hds.getCurrentTable();
        // The sorter is registered under the cell id "name" and then chosen as the table's current
        // sort.
        table.addSorter("name", String.CASE_INSENSITIVE_ORDER);
        table.setCurrentSort("name");
        hds.append(row(hds, "r1", "b"));
        // r2's name "a" would sort first, but it is marked DELETE, so sort must put it after the
        // live rows.
        hds.append(row(hds, "r2", "a").setAction(HierarchicalDatasetDescriptor.DELETE));
        hds.append(row(hds, "r3", "c"));

        table.sort();

        // After sort, the live rows b and c come in order at positions 0 and 1, and the deleted r2
        // is at 2.
        assertEquals("b", table.findHdsRowByPosition(0).getCell("name").getValue());
        assertEquals("c", table.findHdsRowByPosition(1).getCell("name").getValue());
        assertEquals("r2", table.findHdsRowByPosition(2).getId());
        // The first row points to no sibling, and each later row's sibling attribute names the row
        // just before it: r2 at position 2 names r3.
        assertNull(table.findHdsRowByPosition(0).getElement().attributeValue("sibling"));
        assertEquals("r3", table.findHdsRowByPosition(2).getElement().attributeValue("sibling"));
        assertEquals("r1", table.findHdsRowByValue("name", "b").getId());
    }

    /** A page's changes: the action names the operation, a row without one is an update. */
    @Test
    void changeSetReadsOperationsValuesAndNestedTables() {
        // Three top-level rows: an added one, a deleted one, and one with no action that holds a
        // nested TABLE with its own added row.
        XmlChangeSet changes = new XmlChangeSet(
                "<CHANGES id=\"views\">"
                        + "<ROW id=\"new1\" action=\"added\"><VALUE id=\"name\">x</VALUE></ROW>"
                        + "<ROW id=\"r2\" action=\"deleted\"/>"
                        + "<ROW id=\"r3\"><VALUE id=\"name\">y</VALUE>"
                        + "<TABLE id=\"types\"><ROW id=\"t1\" action=\"added\"><VALUE id=\"type\">2</VALUE></ROW></TABLE></ROW>"
                        + "</CHANGES>");

        assertEquals("views", changes.getTableId());
        // Only the three top-level rows are counted; the row t1 inside the nested table is not.
        assertEquals(3, changes.numberOfChanges());
        // The changes come back in document order: add, delete, update.
        Iterator it = changes.getLinearChangeListIterator();
        XmlChange added = (XmlChange) it.next();
        assertInstanceOf(OperationAdd.class, added);
        assertEquals("x", added.getValue("name"));
        assertInstanceOf(OperationDelete.class, it.next());
        XmlChange updated = (XmlChange) it.next();
        assertInstanceOf(OperationUpdate.class, updated);
        assertEquals("name", updated.getLinearValueList()[0].getPrimitiveId());
        // The nested TABLE is read as a change set of its own, with its own table id and changes.
        XmlChangeSet nested = updated.getLinearTableList()[0];
        assertEquals("types", nested.getTableId());
        assertEquals("2", ((XmlChange) nested.getLinearChangeListIterator().next()).getValue("type"));
    }

    /** A row's nested table is no cell: looking its id up as a cell finds none. */
    @Test
    void aNestedTableIsNoCellOfItsRow() throws CellNotFoundException {
        HierarchicalDataset hds = new HierarchicalDataset();
        hds.reset();
        HierarchicalDatasetTable types = hds.createTable();
        types.setId("types");
        // The row holds a nested table and then a cell.
        HierarchicalDatasetRow row = hds.createRow("r1").append(types).append(hds.createCell("name"));
        // Asking for the table's id as a cell throws CellNotFoundException, while the cell after
        // it is still found.
        assertThrows(CellNotFoundException.class, () -> row.getCell("types"));
        row.getCell("name").setValue("x");
        assertEquals("x", row.getCell("name").getValue());
    }

    /** A row of an unknown action is left out; the rest of the changes still read and print. */
    @Test
    void changeSetLeavesOutRowsOfAnUnknownAction() {
        // The action "moved" is not known, so only r2 counts and only r2 appears in the printed
        // form.
        XmlChangeSet changes = new XmlChangeSet("<CHANGES id=\"views\"><ROW id=\"r1\" action=\"moved\"/><ROW id=\"r2\" action=\"deleted\"/></CHANGES>");
        assertEquals(1, changes.numberOfChanges());
        assertTrue(changes.toString().contains("r2") && !changes.toString().contains("r1"), changes.toString());
    }

    /** Query parameters that cannot be read are an empty query. */
    @Test
    void unreadableQueryParametersAreAnEmptyQuery() {
        // The QUERY tag is never closed; instead of throwing, the parameters read as an empty
        // query name and print as an empty QUERY element.
        QueryParameters parameters = new QueryParameters("<QUERY name=\"x\"");
        assertEquals("", parameters.getQueryName());
        assertTrue(parameters.asXml().contains("<QUERY/>"), parameters.asXml());
    }
}
