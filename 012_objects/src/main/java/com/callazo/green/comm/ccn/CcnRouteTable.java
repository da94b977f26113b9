package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.util.Map;
import java.util.TreeMap;

/**
 * The route table of a CCN router or gateway: for each bus it routes to (a point named by the bus
 * number), the IP address and port ("host:port") the bus is reached at.
 */
public class CcnRouteTable extends CcnTable {
    public static final int TYPE = 0x0643;

    CcnRouteTable(CcnServiceHelper helper, int bus, int element, int type, int instance, String name) {
        super(helper, bus, element, type, instance, name);
    }

    /** The addresses by bus number. @throws CJException when the table cannot be read or holds no address */
    public Map<Integer, CcnIPAddressBlock.CcnIPAddress> getAddresses() throws CJException {
        uploadTable();
        Map<Integer, CcnIPAddressBlock.CcnIPAddress> addresses = new TreeMap<Integer, CcnIPAddressBlock.CcnIPAddress>();
        for (CcnPoint point : getPoints()) {
            try {
                addresses.put(Integer.valueOf(point.getName().trim()), CcnIPAddressBlock.parse(point.getValue()));
            } catch (NumberFormatException e) {
                throw new CJException("Route table entry \"" + point + "\" names no bus");
            }
        }
        return addresses;
    }
}
