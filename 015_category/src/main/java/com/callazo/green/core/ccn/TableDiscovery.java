package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnMenuTable;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.ui.UserSession;

import java.util.List;

/**
 * The discovery of the tables of a CCN device into the node tree below its driver: each table a
 * node (type 604; the menu type 617) below the node "tabletype_&lt;type&gt;" of its type, named by
 * the table, with the table's name as display name and in its TABLE attribute. The device's tables
 * are those of types below 0x80, its extra tables those from 0x80 up, and its menu the table of
 * the menu type. Work on CCN is a licensed feature (Feature.CcnProtocol): without it nothing is
 * asked.
 */
public class TableDiscovery {
    /** How many tables of a device are listed at most. */
    private static final int MAX_TABLES = 255;
    static final short TABLE_NODE_TYPE = 604;
    static final short MENU_NODE_TYPE = 617;

    private final UserSession session;
    private final String driverPath;

    public TableDiscovery(UserSession session, String driverPath) {
        this.session = session;
        this.driverPath = driverPath;
    }

    /** Discovers all the device's tables, extra tables and its menu (see below). */
    public void discover(DiscoveryObserver observer) throws CJException {
        discover(observer, true, true, true);
    }

    /**
     * Discovers the kinds of table asked for, telling the observer of each.
     * @throws CcnException when the CCN protocol is not licensed
     * @throws CJException  when the driver, its CCN device or the device's connection is not found
     */
    public void discover(DiscoveryObserver observer, boolean tables, boolean extra, boolean menu) throws CJException {
        CcnException.checkLicensed();
        CoreDataSession data = CoreDataSession.open(session, 1);
        try {
            CoreNode driver = data.getRoot().evalToNode(driverPath);
            CoreNode found = driver.findMyControlDevice();
            if (!(found instanceof CoreCcnHWDevice))
                throw new CcnException(driverPath + " drives no CCN device");
            CoreCcnHWDevice device = (CoreCcnHWDevice) found;
            Connection connection = ConnectionManager.getConnection(device);
            if (!(connection instanceof CcnIPConnection))
                throw new CcnException(device.getPath() + " is not reached over a CCN/IP connection");
            List<com.callazo.green.comm.ccn.CcnTable> list = new CcnDiscoveryHelper(((CcnIPConnection) connection).getRequestProcessor())
                    .getCcnServiceHelper().getTableList(device.getBusNumber(), device.getMacAddress(), 0, MAX_TABLES);
            observer.start();
            int done = 0;
            for (com.callazo.green.comm.ccn.CcnTable table : list) {
                if (observer.hasCancelled()) {
                    observer.operationHasBeenCanceled();
                    return;
                }
                boolean isMenu = table.getType() == CcnMenuTable.TYPE;
                if (isMenu ? menu : table.getType() < 0x80 ? tables : extra) {
                    observer.attempt(table.getName());
                    String typeNode = driver.getPath() + "/tabletype_" + table.getType();
                    String node = typeNode + "/" + table.getName().trim().toLowerCase().replaceAll("[^a-z0-9_]", "_");
                    if (CoreDatabaseServer.getNodeValue(typeNode) == null)
                        CoreDatabaseServer.putNode(typeNode, "");
                    CoreDatabaseServer.putNode(node, "");
                    CoreDatabaseServer.putNode(node + "/~nodetype", String.valueOf(isMenu ? MENU_NODE_TYPE : TABLE_NODE_TYPE));
                    CoreDatabaseServer.putNode(node + "/~displayname", table.getName().trim());
                    CoreDatabaseServer.putNode(node + "/~" + CoreNode.TABLE.getKey(), table.getName().trim());
                    observer.update(table.getName());
                }
                observer.reportProgress(list.size(), ++done);
            }
            observer.complete();
        } finally {
            data.close();
        }
    }
}
