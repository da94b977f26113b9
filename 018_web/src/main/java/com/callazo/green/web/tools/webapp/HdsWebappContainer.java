package com.callazo.green.web.tools.webapp;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ajax.payload.SimpleXmlDocumentPayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameters;

import java.util.Comparator;
import java.util.Locale;

/**
 * Holds the webapp table as a single hierarchical dataset with id "webapps", sorted by name.
 */
public class HdsWebappContainer {
    private static final CJTrace trace = new CJTrace(HdsWebappContainer.class);
    private HierarchicalDataset webappDataset;
    private PropertyResource staticText;
    private UserSession userSession;

    /**
     * Each column in the web-page table is represented by a value in this enumeration.
     * The eval() method turns each value into its associated column String name.
     * In the webapp dataset, the value returned by eval() will be used as the column Id attribute,
     * and as the cell's element name.
     */
    public enum ColId {
        Internal, Name, Path, Status, StartupErrorMessage,
        Version, DisplayName, Description, Vendor,
        PublicDataDir, PublicDataDirSize, PrivateDataDir, PrivateDataDirSize;

        /**
         * Enum toString returns the constant name, so renaming a constant changes the column id
         * and cell element name the client sees.
         */
        public String eval() {
            return toString();
        }
    }

    /**
     * Constructs this HDS representation of the webapp table, sorted by name.
     * @param userSession the http user session
     */
    public HdsWebappContainer(UserSession userSession) {
        this.userSession = userSession;
        staticText = new PropertyResource(userSession.getOperator().getUserLocale(), "StaticText");
        webappDataset = new HierarchicalDataset();
        webappDataset.reset();
        webappDataset.setId("webapps");
        webappDataset.setRecurse(false);

        Locale operatorLocale = userSession.getOperator().getUserLocale();
        Comparator stringComparator = new StringWithNumbersComparator(operatorLocale);
        webappDataset.getCurrentTable().setCurrentSortOrderAscending();
        // Ascending by default, using the operator's locale to compare names.
        webappDataset.getCurrentTable().addSorter(ColId.Name.eval(), stringComparator);


        // Template row that buildRow refers to through its clone id. Its cells must stay in the
        // same order as in buildRow, which differs from the enum order: Version comes after
        // Description.
        webappDataset.appendClone(
                webappDataset.createRow("defaultClone")
                        .append(webappDataset.createCell(ColId.Internal.eval()))
                        .append(webappDataset.createCell(ColId.Name.eval()))
                        .append(webappDataset.createCell(ColId.Path.eval()))
                        .append(webappDataset.createCell(ColId.Status.eval()))
                        .append(webappDataset.createCell(ColId.StartupErrorMessage.eval()))
                        .append(webappDataset.createCell(ColId.DisplayName.eval()))
                        .append(webappDataset.createCell(ColId.Description.eval()))
                        .append(webappDataset.createCell(ColId.Version.eval()))
                        .append(webappDataset.createCell(ColId.Vendor.eval()))
                        .append(webappDataset.createCell(ColId.PublicDataDir.eval()))
                        .append(webappDataset.createCell(ColId.PublicDataDirSize.eval()))
                        .append(webappDataset.createCell(ColId.PrivateDataDir.eval()))
                        .append(webappDataset.createCell(ColId.PrivateDataDirSize.eval()))
        );
    }

    /**
     * Creates a row with empty cells. Values are filled in by loadRow.
     */
    private HierarchicalDatasetRow buildRow(String id) {
        HierarchicalDatasetRow hdr = webappDataset.createRow(id);
        hdr.append(webappDataset.createCell(ColId.Internal.eval()))
                .append(webappDataset.createCell(ColId.Name.eval()))
                .append(webappDataset.createCell(ColId.Path.eval()))
                .append(webappDataset.createCell(ColId.Status.eval()))
                .append(webappDataset.createCell(ColId.StartupErrorMessage.eval()))
                .append(webappDataset.createCell(ColId.DisplayName.eval()))
                .append(webappDataset.createCell(ColId.Description.eval()))
                .append(webappDataset.createCell(ColId.Version.eval()))
                .append(webappDataset.createCell(ColId.Vendor.eval()))
                .append(webappDataset.createCell(ColId.PublicDataDir.eval()))
                .append(webappDataset.createCell(ColId.PublicDataDirSize.eval()))
                .append(webappDataset.createCell(ColId.PrivateDataDir.eval()))
                .append(webappDataset.createCell(ColId.PrivateDataDirSize.eval()))
                .setDelayed(false)
                .setCloneId("defaultClone")
        ;
        return hdr;
    }

    /**
     * Every cell is marked changed so a change payload carries the whole row. Path is the name
     * with a leading slash, so "reports" becomes "/reports". For object values wrapped in
     * String.valueOf, null becomes the text "null".
     */
    private void loadRow(HierarchicalDatasetRow hdr, WebappBean webappBean) {
        try {
            hdr.getCell(ColId.Internal.eval()).setValue(String.valueOf(webappBean.isInternal())).setChanged(true);
            hdr.getCell(ColId.Name.eval()).setValue(webappBean.getName()).setChanged(true);
            hdr.getCell(ColId.Path.eval()).setValue('/' + webappBean.getName()).setChanged(true);
            hdr.getCell(ColId.Status.eval()).setValue(webappBean.getState()).setChanged(true);
            hdr.getCell(ColId.StartupErrorMessage.eval()).setValue(webappBean.getStartupErrorMessage()).setChanged(true);
            hdr.getCell(ColId.DisplayName.eval()).setValue(String.valueOf(webappBean.getDisplayName())).setChanged(true);
            hdr.getCell(ColId.Description.eval()).setValue(String.valueOf(webappBean.getDescription())).setChanged(true);
            hdr.getCell(ColId.Version.eval()).setValue(String.valueOf(webappBean.getVersion())).setChanged(true);
            hdr.getCell(ColId.Vendor.eval()).setValue(String.valueOf(webappBean.getVendor())).setChanged(true);
            hdr.getCell(ColId.PublicDataDir.eval()).setValue(String.valueOf(webappBean.getPublicDataDir())).setChanged(true);
            hdr.getCell(ColId.PublicDataDirSize.eval()).setValue(String.valueOf(webappBean.getPublicDataDirSize())).setChanged(true);
            hdr.getCell(ColId.PrivateDataDir.eval()).setValue(String.valueOf(webappBean.getPrivateDataDir())).setChanged(true);
            hdr.getCell(ColId.PrivateDataDirSize.eval()).setValue(String.valueOf(webappBean.getPrivateDataDirSize())).setChanged(true);

        } catch (CellNotFoundException e) {
            // Logged only when verbose tracing is on. Cells after the missing one stay unloaded.
            if (trace.verbose) trace.error(e.getMessage(), e);
        }
    }

    /**
     * Adds a row to the table data dataset in addition mode and all cells as changed
     * @param thingId id
     * @param webappBean are to be added
     */
    public void addRow(String thingId, WebappBean webappBean) {
        // The row is appended as is. Call sort() to place it by the current sort order.
        HierarchicalDatasetRow hdr = buildRow(thingId);
        loadRow(hdr, webappBean);
        hdr.setAction(HierarchicalDatasetDescriptor.ADD);
        hdr.setChanged(true);
        webappDataset.append(hdr);
    }

    /**
     * Marks a row as deleted and changed in the table data dataset
     * @param thingId for the item whose row is to be deleted
     * @return true if row exists, false otherwise. You could ignore this if the row is definitely in the table.
     */
    public boolean deleteRow(String thingId) {
        // The row is not removed, only flagged for deletion, so the change payload can tell the
        // client to drop it.
        HierarchicalDatasetRow existingRow = webappDataset.getCurrentTable().findHdsRow(thingId);
        if (existingRow != null) {
            existingRow.setAction(HierarchicalDatasetDescriptor.DELETE);
            existingRow.setChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Sorts the rows using the current sort order of the table.
     */
    public void sort() {
        webappDataset.getCurrentTable().sort();
    }

    /**
     * Sorts the rows using a new sort order from the given query parameters
     */
    public void sort(QueryParameters sortParams) {
        // The given parameters are applied to the table before sorting.
        webappDataset.getCurrentTable().addCurrentSort(sortParams);
        webappDataset.getCurrentTable().sort();
    }

    /**
     * Clears the changed state for all rows and cells in the table dataset
     */
    public void clearChangeFlags() {
        // After this, the change payload holds only changes made later.
        webappDataset.clearChanges();
    }

    //some convenience methods
    public SimpleXmlStringPayload asPayload() {
        // Full table as XML, as opposed to asChangePayload, which sends only flagged rows and
        // cells.
        return new SimpleXmlStringPayload(webappDataset.asPrettyXml());
    }

    public SimpleXmlDocumentPayload asDocumentPayload() {
        return new SimpleXmlDocumentPayload(webappDataset.getDoc());
    }

    public SimpleXmlStringPayload asChangePayload() {
        return new SimpleXmlStringPayload(webappDataset.getChanges().toString());
    }

    public HierarchicalDatasetRow getRowById(String thingId) {
        // Returns null when no row has this id, which deleteRow relies on.
        return webappDataset.getCurrentTable().findHdsRow(thingId);
    }

    public int rowCount() {
        return webappDataset.getCurrentTable().rowCount();
    }
}
