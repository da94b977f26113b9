package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.ccn.SetupTreeHelper;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;

import java.util.List;

public class DeleteNetworkNode {
    // Supports deleting all devices that exist below a specified node
    TreeWalker walker = new TreeWalker(true) {
        @Override
        protected void process(CoreNode currentNode) throws Exception {
            if (currentNode instanceof CoreHWDevice) {
                // The device's category-32768 children are walked before the device itself is
                // deleted, so they are handled while their parent still exists.
                walkChildrenList(currentNode.getChildrenByCategory(32768));
                deleteDeviceInternal((CoreHWDevice) currentNode);
            } else if (currentNode instanceof CoreEquipmentNode) {
                // Equipment reached by the walk passes directDelete=false. It is always removed
                // from the CCN tree, but it is deleted only when deleteEquipmentWithDevice is set.
                deleteEquipmentInternal((CoreEquipmentNode) currentNode, false);
            } else if (canHaveDeviceDescendants(currentNode.getNodeType())) {
                // Container nodes delete their category-32 children first, then themselves. Node
                // types not matched here are left untouched.
                walkChildrenList(currentNode.getChildrenByCategory(32));
                currentNode.delete();
            }
        }
    };
    boolean deleteEquipmentWithDevice;

    /**
     * This method can be used to delete a node.  If the node provided is not a devices or equipment node, then the
     * devices and equipment below it will be deleted.
     *
     * @param currentNode the node to delete
     * @throws CJException on error
     */
    public void delete(CoreNode currentNode) throws CJException {
        startAudit(currentNode, "Configuring System");
        if (currentNode instanceof CoreEquipmentNode) {
            // Equipment passed in directly is always deleted, whatever deleteEquipmentWithDevice
            // says.
            deleteEquipmentInternal((CoreEquipmentNode) currentNode, true);
        } else {
            // handle all network devices and network nodes below here
            walker.start(currentNode);
        }
    }
    public DeleteNetworkNode() {
        // By default, equipment is deleted along with its device only when PreserveControlPrograms
        // is not supported.
        deleteEquipmentWithDevice = !Feature.PreserveControlPrograms.isSupported();
    }

    public DeleteNetworkNode(boolean deleteEquipmentWithDevice) {
        this.deleteEquipmentWithDevice = deleteEquipmentWithDevice;
    }

    private void deleteDeviceInternal(CoreHWDevice device) throws CJException {
        // The device's equipment is processed before the device, so each one gets its CCN-tree
        // cleanup first.
        List<CoreEquipmentNode> equipmentChildren = device.getEquipment( false );
        for( CoreEquipmentNode equipmentChild : equipmentChildren )
            deleteEquipmentInternal( equipmentChild, false );

        addAuditDetail(device, "Deleting controller");
        // IVU integrator devices go through the CCN-tree removal instead of device.delete().
        if (device instanceof CoreBACnetHWDevice && ((CoreBACnetHWDevice) device).isIvuIntegrator()) {
            deleteFromCCNTree(device);
        } else {
            device.delete();
        }
    }

    private void deleteEquipmentInternal(CoreEquipmentNode equipment, boolean directDelete) throws CJException {
        deleteFromCCNTree(equipment);
        if (directDelete || deleteEquipmentWithDevice) {
            addAuditDetail(equipment, "Deleting control program");
            equipment.delete();
        }
    }


    /**
     * Delete a node (or equipment) from the Setup->CCN Tree if it exists there.
     * @param node the node or equipment (device or controller)
     */
    private void deleteFromCCNTree(CoreNode node) throws CJException {
        try {
            // This call is only a presence check. When no control device is found, it throws
            // CoreNotFoundException and nothing is removed.
            node.findMyControlDevice();
            if (node instanceof CoreEquipmentNode) {
                SetupTreeHelper.deleteDevice((CoreEquipmentNode) node);
            } else if (node instanceof CoreHWDevice) {
                // Reached for hardware devices only from deleteDeviceInternal, which has already
                // checked that the device is a CoreBACnetHWDevice.
                SetupTreeHelper.deleteCcnDeviceManager((CoreBACnetHWDevice) node);
            }
        } catch (CoreNotFoundException ignored) {
            //if no control device is connected, assume there is no device manager tree entry.
        }
    }

    boolean canHaveDeviceDescendants(int type) {
        // Return true for the node types, which device descendants can exist under.
        return type == 233 || type == 231 || type == 305 || type == 202;
    }

    private void startAudit(CoreNode currentNode, String summary) {
        AuditLog auditlog = AuditLog.beginTransaction(currentNode.getSession().getOperator(), currentNode, summary);
        currentNode.getSession().setAuditLog(auditlog);
        // Automatic session auditing is turned off, so this transaction records only the details
        // added through addAuditDetail.
        currentNode.getSession().setAuditEnabled(false);
    }

    private void addAuditDetail(CoreNode node, String auditDetails) {
        // Does nothing when the session has no audit log.
        if (node.getSession().getAuditLog() != null) {
            node.getSession().getAuditLog().addDetail(auditDetails + " - " + node.getDisplayPath());
        }
    }


}
