package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the devices on a CCN network: a device is there when it answers with its device table.
 */
public class CcnDiscoveryHelper {
    private final CcnServiceHelper serviceHelper;

    public CcnDiscoveryHelper(CcnClientRequestProcessor service) {
        this.serviceHelper = new CcnServiceHelper(service);
    }

    public CcnServiceHelper getCcnServiceHelper() {
        return serviceHelper;
    }

    /** The whole device table of the device at bus and element. @throws CJException when no device answers there */
    public CcnDeviceTable readDeviceTable(int bus, int element) throws CJException {
        CcnTable table = serviceHelper.getTable(bus, element, CcnDeviceTable.TYPE, 1);
        if (!(table instanceof CcnDeviceTable))
            throw new CJException("Device (" + bus + "," + element + ") sent no device table");
        table.uploadTable();
        return (CcnDeviceTable) table;
    }

    /**
     * The device tables of the devices that answer at the elements from start to end on the bus;
     * an element where no device answers is passed over.
     * @throws CJException when the gateway cannot be reached
     */
    public List<CcnDeviceTable> getDeviceList(int bus, int start, int end) throws CJException {
        List<CcnDeviceTable> devices = new ArrayList<CcnDeviceTable>();
        for (int element = start; element <= end; element++) {
            try {
                devices.add(readDeviceTable(bus, element));
            } catch (NackException e) {
                // a device that has no device table is no CCN device to list
            } catch (CJException e) {
                if (!serviceHelper.getService().isOpen())
                    throw e;
            }
        }
        return devices;
    }
}
