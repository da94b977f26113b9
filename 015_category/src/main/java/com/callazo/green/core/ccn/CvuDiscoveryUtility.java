package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The CCN equipment the database has on the CCN network.
 */
public class CvuDiscoveryUtility {
    private CvuDiscoveryUtility() {
    }

    /**
     * The equipment that has a CCN address (see SetupTreeHelper), each described as a device found
     * in the state ASSIGNED, in path order.
     * @throws CJException when the database cannot be read
     */
    public static List<DiscoveredDevice> findAssigned() throws CJException {
        List<DiscoveredDevice> assigned = new ArrayList<DiscoveredDevice>();
        for (CoreEquipmentNode equipment : findAddressedEquipment(CoreDataSession.getRootSession())) {
            DiscoveredDevice bean = new BeanDelegate().collectEquipmentInfo(equipment, null);
            bean.setState(DiscoveredDevice.STATE_ASSIGNED);
            assigned.add(bean);
        }
        return assigned;
    }

    /** The equipment with a CCN address (bus and element at least 0), in path order. */
    static List<CoreEquipmentNode> findAddressedEquipment(CoreDataSession session) throws CJException {
        List<CoreEquipmentNode> found = new ArrayList<CoreEquipmentNode>();
        for (Map.Entry<String, String> e : CoreDatabaseServer.getNodesWithChild("~" + SetupTreeHelper.CCN_ELEMENT.getKey()).entrySet()) {
            CoreNode node;
            try {
                node = session.getRoot().evalToNode(e.getKey());
            } catch (CoreExpressionException ex) {
                continue; // went away meanwhile
            }
            if (node instanceof CoreEquipmentNode) {
                CoreEquipmentNode equipment = (CoreEquipmentNode) node;
                if (SetupTreeHelper.getAddress(equipment).getBus() >= 0 && SetupTreeHelper.getAddress(equipment).getElement() >= 0)
                    found.add(equipment);
            }
        }
        return found;
    }
}
