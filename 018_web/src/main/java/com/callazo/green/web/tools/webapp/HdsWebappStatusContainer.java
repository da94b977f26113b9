package com.callazo.green.web.tools.webapp;

import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;

/**
 * The outcome of a command on a web application (why it failed) as a hierarchical dataset with id
 * "webappstatus": one row "status" with the cell "Message".
 */
public class HdsWebappStatusContainer {
    private final HierarchicalDataset statusDataset;
    private final HierarchicalDatasetRow row;

    public HdsWebappStatusContainer() {
        statusDataset = new HierarchicalDataset();
        statusDataset.reset();
        statusDataset.setId("webappstatus");
        row = statusDataset.createRow("status").append(statusDataset.createCell("Message"));
        statusDataset.append(row);
    }

    public void setMessage(String message) {
        try {
            row.getCell("Message").setValue(message).setChanged(true);
        } catch (CellNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public SimpleXmlStringPayload asPayload() {
        return new SimpleXmlStringPayload(statusDataset.asPrettyXml());
    }
}
