package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.ccn.DiscoveredDevice;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.Icon;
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
 * Hierarchical Dataset Container for data for discovered devices.
 */
public class HdsDiscoveredDeviceContainer {
    /**
     * Only used by loadRow, and only when verbose tracing is on.
     */
    private static final CJTrace trace = new CJTrace(HdsDiscoveredDeviceContainer.class);

    /**
     * Every public method locks on this dataset. Private helpers assume the caller already holds
     * that lock.
     */
    private HierarchicalDataset discoveredDeviceDataSet;
    private PropertyResource staticText;
    private UserSession userSession;

    // Used for column names and access
    public enum ColId {
        InError,
        DeviceName,
        IsRouter,
        IsGateway,
        BusAddress,
        State,
        StateHtml,
        DownloadError,
        DatabaseModelNumber,
        FieldModelNumber,
        GeoLocationDisplayPath,
        EquDef,
        DefaultEquDef,
        EquipTypeIcon,
        IsGenericEquipment,
        ModelName,
        Description,
        IntegratorName;

        /**
         * Column ids are the constant names themselves, so renaming a constant renames the column
         * and its sorter key.
         */
        public String eval() {
            return toString();
        }
    };

    /**
     * Builds the dataset with its sorters and a 'defaultClone' template row. The template and
     * buildRow must list the same cells.
     */
    public HdsDiscoveredDeviceContainer(UserSession userSession) {
        this.userSession = userSession;

        // Localized strings, used here only for the 'Unassigned' location text.
        staticText = new PropertyResource(userSession.getOperator().getUserLocale(), "StaticText");
        discoveredDeviceDataSet = new HierarchicalDataset();
        discoveredDeviceDataSet.reset();
        discoveredDeviceDataSet.setId("devices");
        discoveredDeviceDataSet.setRecurse(false);

        Locale operatorLocale = userSession.getOperator().getUserLocale();
        Comparator stringComparator = new StringWithNumbersComparator(operatorLocale);

       // Add sorters to data
        discoveredDeviceDataSet.getCurrentTable().setCurrentSortOrderAscending();
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.DeviceName.eval(), stringComparator);
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.DatabaseModelNumber.eval(), stringComparator);
        // State sorts by device status order, not alphabetically. StateHtml, the rendered form,
        // sorts as text.
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.State.eval(), new DeviceStatusComparator());
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.StateHtml.eval(), stringComparator);
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.BusAddress.eval(), stringComparator);
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.GeoLocationDisplayPath.eval(), stringComparator);
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.ModelName.eval(), stringComparator);
        discoveredDeviceDataSet.getCurrentTable().addSorter(ColId.IntegratorName.eval(), stringComparator);

        // Add a 'default clone' row
        discoveredDeviceDataSet.appendClone(
                discoveredDeviceDataSet.createRow("defaultClone")
                    .append(discoveredDeviceDataSet.createCell(ColId.InError.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.DeviceName.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.IsRouter.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.IsGateway.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.BusAddress.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.State.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.StateHtml.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.DatabaseModelNumber.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.FieldModelNumber.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.GeoLocationDisplayPath.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.EquDef.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.DefaultEquDef.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.EquipTypeIcon.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.IsGenericEquipment.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.ModelName.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.Description.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.IntegratorName.eval()))
                    .append(discoveredDeviceDataSet.createCell(ColId.DownloadError.eval()))
                );
    }

    /**
     * Create a new, blank row with the correct headings/cells
     * @param id The id to assign to the row
     * @return the newly created row
     */
    private HierarchicalDatasetRow buildRow(String id) {
        // Each cell named here must exist, or loadRow and updateState hit CellNotFoundException.
        // Keep this list in step with the default clone row.
        HierarchicalDatasetRow hdr = discoveredDeviceDataSet.createRow(id);

        // Add cells to row
        hdr.append(discoveredDeviceDataSet.createCell(ColId.InError.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.DeviceName.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.IsRouter.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.IsGateway.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.BusAddress.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.State.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.StateHtml.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.DatabaseModelNumber.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.FieldModelNumber.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.GeoLocationDisplayPath.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.EquDef.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.DefaultEquDef.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.EquipTypeIcon.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.IsGenericEquipment.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.ModelName.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.Description.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.IntegratorName.eval()))
                .append(discoveredDeviceDataSet.createCell(ColId.DownloadError.eval()))
                .setDelayed(false)
                .setCloneId("defaultClone");

        return hdr;
    }

    /**
     * Load data from device into the row
     * @param hdr Row to load data in to
     * @param deviceData Device data is drawn (and derived) from
     */
    private void loadRow(HierarchicalDatasetRow hdr, DiscoveredDevice deviceData) {
        // Handle some special cases for this column
        String iconUrl = null;
        // Stays UNKNOWN when no equipment node is found for the device.
        UICcnDiscoveryState state = UICcnDiscoveryState.UNKNOWN;

        // (Try to) locate existing equipment object
        try {
            // A missing node gives the default icon and the UNKNOWN state, but the rest of the row
            // still loads.
            CoreBACnetEquipmentNode equipNode = (CoreBACnetEquipmentNode)userSession.getCurrentLocation().getSession().getNode(deviceData.getEquipmentDbid());
            iconUrl = Icon.getIconUrl(equipNode);
            state = UICcnDiscoveryState.mapUIState(deviceData, equipNode);
        } catch (CoreNotFoundException e) {
            iconUrl = Icon.getDefaultIconUrl();
        }

        // A missing cell stops filling at that point, leaving later cells with their old values.
        // The error is logged only when verbose tracing is on.
        try {
            // Fill in data
            hdr.getCell(ColId.InError.eval()).setValue(String.valueOf(false)).setChanged(true);
            hdr.getCell(ColId.DeviceName.eval()).setValue(deviceData.getEqDisplayName()).setChanged(true);
            hdr.getCell(ColId.IsRouter.eval()).setValue(String.valueOf(deviceData.getIsRouter())).setChanged(true);
            hdr.getCell(ColId.IsGateway.eval()).setValue(String.valueOf(deviceData.getIsGateway())).setChanged(true);
            // Bus and element joined by a comma, e.g. bus 0, element 12 gives "0,12".
            hdr.getCell(ColId.BusAddress.eval()).setValue(deviceData.getBus() + "," + deviceData.getElement()).setChanged(true);
            // State must be written through updateState so the State and StateHtml cells stay
            // consistent.
            updateState(hdr, state, deviceData.getDownloadPercent());
            hdr.getCell(ColId.DatabaseModelNumber.eval()).setValue(deviceData.getModel()).setChanged(true);
            hdr.getCell(ColId.FieldModelNumber.eval()).setValue(deviceData.getDefaultModel()).setChanged(true);
            hdr.getCell(ColId.GeoLocationDisplayPath.eval()).setValue(retrieveDisplayPath(deviceData.getGeoGqlLoc())).setChanged(true);
            hdr.getCell(ColId.EquDef.eval()).setValue(deviceData.getEquDef()).setChanged(true);
            hdr.getCell(ColId.DefaultEquDef.eval()).setValue(deviceData.getDefaultEquDef()).setChanged(true);
            hdr.getCell(ColId.EquipTypeIcon.eval()).setValue(iconUrl).setChanged(true);
            // Stored as the text "true" or "false".
            hdr.getCell(ColId.IsGenericEquipment.eval()).setValue(Boolean.valueOf(deviceData.getIsDefaultEqAssinged()).toString().toLowerCase()).setChanged(true);
            hdr.getCell(ColId.ModelName.eval()).setValue(deviceData.getModelName()).setChanged(true);
            hdr.getCell(ColId.Description.eval()).setValue(deviceData.getDescription()).setChanged(true);
            // When the feature is off, this cell is never written and keeps its previous value. A
            // device with no integrator address gets an empty string.
            if(Feature.ExternalDevices.isSupported()) {
                CcnAddress downloadAddress = deviceData.getIntegratorAddress();
                String val = "";
                if (downloadAddress != null) {
                    val = downloadAddress.toString();
                }
                hdr.getCell(ColId.IntegratorName.eval()).setValue(val).setChanged(true);
            }
            hdr.getCell(ColId.DownloadError.eval()).setValue(deviceData.getDownloadError()).setChanged(true);

        } catch (CellNotFoundException e) {
            if(trace.verbose){
                trace.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Add row for newly discovered device
     * @param deviceId The id for this device
     * @param deviceBean device to add the row for
     */
    public void addRow(String deviceId, DiscoveredDevice deviceBean) {
        // Lookup and append happen under one lock, so two concurrent adds for the same id cannot
        // both append. Java locks are reentrant, so calling replaceRow inside this block is
        // allowed.
        synchronized (discoveredDeviceDataSet) {
            HierarchicalDatasetRow hdr = getRowById(deviceId);

            if (hdr==null) {
                // Build cells for new Row
                hdr = buildRow(deviceId);

                // Fill in with data
                loadRow(hdr, deviceBean);

                // Set action and mark for refresh
                hdr.setAction(HierarchicalDatasetDescriptor.ADD);
                // Marks the new row so it is included in the next change set.
                hdr.setChanged(true);

                // and append the row
                discoveredDeviceDataSet.append(hdr);
            } else {
                // replace current data in place.
                replaceRow(deviceId, deviceBean);
            }
        }
    }

    /**
     * Replace the data of a device that is already in the list and flag the row as changed.
     * @param deviceId The ID for the device
     * @param deviceBean the Bean data to assign to the row.
     */
    public void replaceRow(String deviceId, DiscoveredDevice deviceBean) {
        // The row for deviceId must already exist, because the looked-up row is used with no null
        // check. addRow only calls this after finding the row.
        synchronized (discoveredDeviceDataSet) {
            // Retrieve current row
            HierarchicalDatasetRow currentRow = getRowById(deviceId);

            // Change in place
            loadRow(currentRow, deviceBean);
            // Flags the row itself as well as its cells, so the next change set includes it.
            currentRow.setChanged(true);
        }
    }

    /**
     * Replace the data of a device that is already in the list and flag the row as changed.
     * @param deviceId
     * @param deviceBean
     */
    public void changeRow(String deviceId, DiscoveredDevice deviceBean) {
        // Same as replaceRow, but looks the row up directly. The row must exist.
        synchronized (discoveredDeviceDataSet) {
            HierarchicalDatasetRow existingRow = discoveredDeviceDataSet.getCurrentTable().findHdsRow(deviceId);
            loadRow(existingRow, deviceBean);
            existingRow.setChanged(true);
        }
    }

    /**
     * Update the state of an existing row that is scanning or downloading
     * @param deviceId
     * @param state
     * @param percentComplete
     */
    public void updateState(String deviceId, UICcnDiscoveryState state, int percentComplete) {
        // An unknown deviceId is ignored without any error.
        synchronized(discoveredDeviceDataSet) {
            HierarchicalDatasetRow existingRow = discoveredDeviceDataSet.getCurrentTable().findHdsRow(deviceId);
            if (existingRow!=null) {
                updateState(existingRow, state, percentComplete);
            }
        }
    }
    /**
     * Only the DOWNLOADING state uses percentComplete, to draw a progress bar. A missing cell
     * skips the rest of the update without any error.
     */
    private void updateState(HierarchicalDatasetRow row, UICcnDiscoveryState state, int percentComplete) {
        try {
            row.getCell(ColId.State.eval()).setValue(state.name()).setChanged(true);
            // Built per call with the operator's locale, so the state text follows that locale.
            CcnDiscoveryStateHtml stateGenerator = new CcnDiscoveryStateHtml(state, userSession.getOperator().getUserLocale());
            if (state == UICcnDiscoveryState.DOWNLOADING) {
                // Add in progress bar
                row.getCell(ColId.StateHtml.eval()).setValue(stateGenerator.generateProgressHtml("TableCtrl-col-" + ColId.State.name(), percentComplete)).setChanged(true);
            } else {
                // Both HTML forms are tagged with "TableCtrl-col-State", the State column name.
                row.getCell(ColId.StateHtml.eval()).setValue(stateGenerator.generateHtml("TableCtrl-col-" + ColId.State.name())).setChanged(true);
            }
            row.setChanged(true);
        } catch (CellNotFoundException e) {
            // Do nothing, we just can't update the state.
        }
    }

    /**
     * Delete a row based on key. Returns true if a row was found and marked for deletion.
     * Otherwise returns false
     * @param deviceId key for device
     * @return success or failure of delete
     */
    public boolean deleteRow(String deviceId) {
        // Does not remove the row. It marks the row DELETE so the next change set carries the
        // removal.
        synchronized (discoveredDeviceDataSet) {
            HierarchicalDatasetRow existingRow = discoveredDeviceDataSet.getCurrentTable().findHdsRow(deviceId);

            // Mark for delete and flag change, if found
            if (existingRow!=null) {
                existingRow.setAction(HierarchicalDatasetDescriptor.DELETE);
                existingRow.setChanged(true);
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Sorts under a thread safe lock.
     */
    public void sort() {
        // Reentrant, so getChangesAndClear can call this while it already holds the lock.
        synchronized (discoveredDeviceDataSet){
            discoveredDeviceDataSet.getCurrentTable().sort();
        }
    }
    /**
     * Add a new sort order to the table and then sort it.
     * @param sortParams The parameters to sort on.
     */
    public void sort(QueryParameters sortParams) {
        synchronized (discoveredDeviceDataSet){
            // The new sort order is added first, so the sort that follows uses it.
            discoveredDeviceDataSet.getCurrentTable().addCurrentSort(sortParams);
            discoveredDeviceDataSet.getCurrentTable().sort();
        }
    }
    /**
     * Clear all change flags in preparation for future changes.
     * Should be done after collecting a fresh batch of changes.
     */
    public void clearChangeFlags() {
        synchronized (discoveredDeviceDataSet) {
            discoveredDeviceDataSet.clearChanges();
        }
    }

    /**
     * return the entire dataset as a payload
     * @return the dataset as pretty-printed XML
     */
    public SimpleXmlStringPayload asPayload() {
        synchronized (discoveredDeviceDataSet) {
            // The XML is built while the lock is held, so it is a consistent snapshot of the
            // dataset.
            return new SimpleXmlStringPayload(discoveredDeviceDataSet.asPrettyXml());
        }
    }
    public SimpleXmlDocumentPayload asDocumentPayload() {
        synchronized (discoveredDeviceDataSet) {
            return new SimpleXmlDocumentPayload(discoveredDeviceDataSet.getDoc());
        }
    }

    /**
     * Return changes in this dataset as a payload and clear the change flags
     * @return XML representation of the changes that have occurred since last call to clearChangeFlags
     */
    public SimpleXmlStringPayload getChangesAndClear() {
        synchronized (discoveredDeviceDataSet) {
            // Sort, read changes and clear all happen under one lock. No change can arrive between
            // the read and the clear and then be lost.
            sort();
            SimpleXmlStringPayload payload = new SimpleXmlStringPayload(discoveredDeviceDataSet.getChanges().toString());
            // Flags are cleared only after the payload string is built.
            clearChangeFlags();

            return payload;
        }
    }

    /**
     * Retrieve a row by its id
     * @param deviceId The id for the Row.
     * @return null if the row can't be found, otherwise the Row object that contains the data.
     */
    public HierarchicalDatasetRow getRowById(String deviceId) {
        synchronized (discoveredDeviceDataSet) {
            // The returned row can be changed by the caller. Do that while holding the dataset
            // lock.
            return discoveredDeviceDataSet.getCurrentTable().findHdsRow(deviceId);
        }
    }

    private String retrieveDisplayPath(String gqlPath){
        try {
            // A null, blank or unresolvable path falls through to the localized 'Unassigned' text.
            if(gqlPath != null && gqlPath.trim().length()!=0){
                // Prefixed with "/ ", e.g. a display path "Floor 1" gives "/ Floor 1".
                return "/ "+ userSession.getCurrentLocation().evalToNode(gqlPath).getDisplayPath(Integer.MAX_VALUE);
            }
        } catch (CJException ignored) {
            // Fall back to the 'Unassigned' text.
        }
        return staticText.lookup("Unassigned");
    }

    public int rowCount(){
        synchronized (discoveredDeviceDataSet) {
            return discoveredDeviceDataSet.getCurrentTable().rowCount();
        }
    }

}
