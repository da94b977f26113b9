package com.callazo.green.web.ccn;

import com.callazo.green.core.ccn.CcnColumn;
import com.callazo.green.core.ccn.CcnFormat;
import com.callazo.green.core.ccn.CcnRow;
import com.callazo.green.core.ccn.CcnTable;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The table of a CCN table node for a page shown without its device (UI only): a row per child
 * of the node (by reference name) with the child's name and value, never read from or written to
 * a device.
 */
public class MockCcnTable extends CcnTable {

    private MockCcnTable(Map<String, CcnRow> rows) {
        super(rows);
    }

    public static CcnTable getTestTable(CoreNode node) {
        Map<String, CcnRow> rows = new LinkedHashMap<String, CcnRow>();
        for (CoreNode child : node.getChildren()) {
            Map<CcnColumn, String> columns = new EnumMap<CcnColumn, String>(CcnColumn.class);
            columns.put(CcnColumn.NAME, child.getDisplayName());
            columns.put(CcnColumn.VALUE, child.getValueString());
            rows.put(child.getReferenceName(), new CcnRow(columns, new CcnFormat(0), null, null));
        }
        return new MockCcnTable(rows);
    }

    @Override
    public void commit() {
    }

    @Override
    public void makeFresh() {
    }
}
