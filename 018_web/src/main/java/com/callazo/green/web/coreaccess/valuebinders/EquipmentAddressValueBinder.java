/*
 * Read-only binder that formats an address string for the association's node according to node
 * type; any other type gives an empty string.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.core.ccn.SetupTreeHelper;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

public class EquipmentAddressValueBinder extends ValueBinder
{
    public EquipmentAddressValueBinder()
    {
    }

    public String getValue(Association assoc) throws CoreExpressionException
    {
        CoreAssociation coreAssoc = ((CoreAssociation)assoc);

        CoreNode next = coreAssoc.getNode();
        String addressString = "";

        try
        {
            // For type 302, getSGMP fills a CmnetAddressInfo, which is joined with commas, so site
            // 1, gateway 2, module 3, program 4 gives "1,2,3,4".
            if(next.getNodeType()== 302)
            {
                CmnetAddressInfo addressInfo = new CmnetAddressInfo();
                next.getSGMP(addressInfo);
                addressString = addressInfo.site+","+addressInfo.gateway+","+addressInfo.module+","+addressInfo.program;
            }
            else if(next.getNodeType() == 207)
            {
                CoreEquipmentNode eq = (CoreEquipmentNode) next;
                if (eq.isCREquipment())
                {
                    // if the equipment has an assigned control device, use the setup tree to find the address. if not, use the device's MAC address.
                    try
                    {
                        // The control device result is unused; the call only tests whether one is
                        // assigned, and its CJException sends control to the MAC address fallback.
                        eq.findMyControlDevice();
                        CcnAddress address = SetupTreeHelper.getAddress(eq);
                        addressString = address.getUIString();                    	
                    }
                    catch (CJException e)
                    {
                        addressString = next.evalToNode("~equipment/~device").getAttribute(CoreNode.MAC_ADDRESS);
                    }
                }
                else
                {
                    // Other equipment is shown as the network number of the device's parent and
                    // the device's MAC address, joined by ":".
                    String networkNumber = next.evalToNode("~equipment/~device/~parent").getAttribute(CoreNode.NETWORK_NUMBER);
                String macAddress = next.evalToNode("~equipment/~device").getAttribute(CoreNode.MAC_ADDRESS);
                addressString = networkNumber + ":" + macAddress;
                }
            }
            return addressString;
        }
        catch(CJException e)
        {
            // A CJException from the other lookups is rethrown as CoreExpressionException carrying
            // the node's path.
            throw new CoreExpressionException("could not find equipment address for "+next.getPath(), e);
        }
    }

    /**
     * Writes are ignored because the address is always derived from the node.
     */
    public void setValue(Association assoc, String value)
    {
    }
}
