/*
 * Repairs the control link of the current equipment node. It detaches and deletes the node's
 * present control device and then sets the same bus and element address on the equipment again. It
 * acts only on node type 207 that passes isCREquipment and is attached to a control device, and it
 * maps each failure kind to its own message.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Ccnfixlink extends CoreBuiltinBase {

    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 211;
        info.description = "ccnfixlink - repairs control link on ccn control program.";
        info.usage = "ccnfixlink........................................... repairs control link on ccn control program\r\n";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        // 207 is the BACnet equipment node type
        if (currentNode.getNodeType() == 207) {
            try {
                CoreBACnetEquipmentNode equipmentNode = (CoreBACnetEquipmentNode) currentNode;
                // Equipment that fails isCREquipment gets no message, and the command ends without
                // output.
                if(equipmentNode.isCREquipment()) {
                    if(equipmentNode.isAttachedToControlDevice()) {
                        CoreCcnHWDevice currentCtrlDevice = (CoreCcnHWDevice) equipmentNode.getCoreNodeAttribute(CoreNode.CONTROL_DEVICE);

                        // Bus and element are read before the device is deleted, because they are
                        // needed afterwards to set the address again.
                        int bus = currentCtrlDevice.getBusNumber();
                        int element = currentCtrlDevice.getMacAddress();

                        // detach from the current control device
                        equipmentNode.detachFromControlDevice(currentCtrlDevice, true);
                        // The detach and delete are committed on their own before setCcnAddress
                        // runs, so they stay stored even if setting the address fails.
                        currentCtrlDevice.delete();
                        equipmentNode.getSession().commit();

                        // re-set the ccn address
                        equipmentNode.setCcnAddress(bus, element);
                        equipmentNode.getSession().commit();
                        stdout.println("Control link for " + equipmentNode.getReferenceName() + " is repaired.");
                    } else {
                        stdout.println("Location node is not attached to control device");
                    }
                }
            } catch (CoreNotFoundException e) {
                // The catch clauses are checked in order, so CoreNotFoundException and
                // CoreDatabaseException get their own messages before the general CJException
                // case.
                stdout.println("Location node has no control device");
            } catch (CoreDatabaseException e) {
                stdout.println("Failed to delete control device");
            } catch (CJException e) {
                stdout.println("Location node has to be Carrier equipment");
            }
        } else {
            stdout.println("Location node has to be Bacnet equipment");
        }

        return 0;
    }
}
