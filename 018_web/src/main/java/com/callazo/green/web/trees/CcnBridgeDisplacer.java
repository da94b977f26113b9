/*
 * Regroups IVU integrator devices in the tree when CCN discovery is supported: the integrator that
 * acts as CCN gateway becomes the parent of every other integrator in its session. isDisplaced and
 * hasDisplaced classify an entry as a moved child or as the gateway parent. getDisplacedParent and
 * getDisplacedChildren check those first, then resolve the related entries through the entry's
 * data access layer. Entries that are not core entries wrapping BACnet hardware devices, and any
 * CJException, leave the tree unchanged.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@code TreeNodeDisplacer} that treats the IVU integrator acting as CCN gateway as parent and the other
 * IVU integrators (bridges) as its children.
 */
public class CcnBridgeDisplacer implements TreeNodeDisplacer {
    @Override
    public boolean isDisplaced(DataEntry entry) {
        // False for anything but a non-gateway IVU integrator, and also false when the device
        // checks throw CJException.
        try {
            if (!Feature.CcnDiscovery.isSupported() || !(entry instanceof CoreDataEntry)) {
                return false;
            }

            CoreDataEntry coreEntry = (CoreDataEntry) entry;
            if (!(coreEntry.getCoreNode() instanceof CoreBACnetHWDevice)) {
                return false;
            }

            CoreBACnetHWDevice device = (CoreBACnetHWDevice)coreEntry.getCoreNode();
            return device.isIvuIntegrator() && !device.isCCNGateway();
        }
        catch (CJException e) {
            return false;
        }
    }

    @Override
    public boolean hasDisplaced(DataEntry entry) {
        // True only for the IVU integrator that is the CCN gateway, the mirror of isDisplaced.
        try {
            if (!Feature.CcnDiscovery.isSupported() || !(entry instanceof CoreDataEntry)) {
                return false;
            }

            CoreDataEntry coreEntry = (CoreDataEntry) entry;
            if (!(coreEntry.getCoreNode() instanceof CoreBACnetHWDevice)) {
                return false;
            }

            CoreBACnetHWDevice device = (CoreBACnetHWDevice)coreEntry.getCoreNode();
            return device.isIvuIntegrator() && device.isCCNGateway();
        }
        catch (CJException e) {
            return false;
        }
    }

    @Override
    public boolean isViewable(DataEntry entry) {
        return true;
    }

    @Override
    public DataEntry getDisplacedParent(DataEntry childEntry) {
        if (!Feature.CcnDiscovery.isSupported() || !(childEntry instanceof CoreDataEntry)) {
            return null;
        }

        CoreDataEntry coreEntry = (CoreDataEntry) childEntry;

        if (isDisplaced(childEntry)) {
            try {
                // Finds the gateway through the child's session, then maps its dbid back to a tree
                // entry; a failed lookup gives no parent.
                CoreNode node = CcnGatewaySettings.findCcnGatewayInBNet(coreEntry.getCoreNode().getSession());
                return childEntry.getDataAccessLayer().queryById(node.getDbidObject());    
            }
            catch (CJException e) {
                return null;
            }
        }

        return null;
    }

    @Override
    public List<DataEntry> getDisplacedChildren(DataEntry parentEntry) {
        if (!Feature.CcnDiscovery.isSupported() || !(parentEntry instanceof CoreDataEntry)) {
            return Collections.emptyList();
        }

        CoreDataEntry coreEntry = (CoreDataEntry) parentEntry;

        if (!hasDisplaced(parentEntry)) {
            return Collections.emptyList();
        }

        try {
            // Gets every integrator in the parent's session; a single failed query discards the
            // whole list and returns an empty one.
            List<CoreBACnetHWDevice> integrators = CoreCcnGroup.getIntegrators(coreEntry.getCoreNode().getSession());

            List<DataEntry> bridges = new ArrayList<DataEntry>();

            for (CoreBACnetHWDevice integrator : integrators) {
                if (!integrator.isCCNGateway()) {       // the gateway itself is the parent, not one of its children
                    bridges.add(parentEntry.getDataAccessLayer().queryById(integrator.getDbidObject()));
                }
            }

            return bridges;
        }
        catch (CJException e) {
            return Collections.emptyList();
        }
    }
}
