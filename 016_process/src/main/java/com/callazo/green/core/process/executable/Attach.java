/*
 * Implements the attach command, which links one equipment node to one hardware device node,
 * either as plain equipment or, with -control, as controlling equipment. Arguments resolve to
 * nodes relative to the current node; given one argument, the current node is the other side of
 * the pair. The pair may come in either order, since the category checks choose which node is the
 * equipment before attach runs the driver check and the link.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Collections;

public class Attach extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Attaches an equipment to a device";
        info.usage =
                "attach [-control] <device>......must be on an equipment node\r\n" +
                        "attach [-control] <equipment>...must be on an device node\r\n" +
                        "attach [-control] <equipment> <device> or <device> <equipment>"
        ;
    }

    public final static CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int builtinMain()
    {
        // -control is recognised only as the first argument.
        boolean asControl = nextStringArgIs("-control");
        String arg1 = nextStringArg(null);
        String arg2 = nextStringArg(null);

        if (arg1 == null)
            return usageError();

        try
        {
            CoreNode node1 = getCurrentNode().evalToNode(arg1);
            CoreNode node2 = getCurrentNode();
            // With one argument node2 stays the current node, so the command must run on a node of
            // the opposite kind.
            if (arg2 != null)
                node2 = node2.evalToNode(arg2);

            // 2105344: equipment category, 4096: device category
            if (node1.isInCategory(2105344) && node2.isInCategory(4096))
            {
                attach(asControl, node1, node2);
                return 0;
            }

            // Device given first: the arguments are swapped so attach always receives the
            // equipment first.
            if (node1.isInCategory(4096) && node2.isInCategory(2105344))
            {
                attach(asControl, node2, node1);
                return 0;
            }

            stderr.println("Not a valid pair of nodes.  Must have one device and one equipment.");
            stderr.println("1st node: " + node1);
            stderr.println("2nd node: " + node2);
            return 2;
        }
        catch(Exception e)
        {
            // Failures in node evaluation, casts or attaching print a stack trace and fall through
            // to return 2.
            e.printStackTrace(stderr);
        }

        return 2;
    }

    /**
     * The canAttach check on the equipment runs before the device attach call; a CJException from
     * either reaches builtinMain's catch.
     */
    private void attach(boolean asControl, CoreNode eqInst, CoreNode hwDevice) throws CJException
    {
        if (asControl)
        {
            ((CoreEquipmentNode)eqInst).canAttachToControlDriver(((CoreHWDevice)hwDevice).getDriver(), 1);
            ((CoreHWDevice)hwDevice).attachControllingEquipment(Collections.singletonList((CoreEquipmentNode)eqInst));
        }
        else
        {
            ((CoreEquipmentNode)eqInst).canAttachToDriver(((CoreHWDevice)hwDevice).getDriver(), 1);
            ((CoreHWDevice)hwDevice).attachEquipment(Collections.singletonList((CoreEquipmentNode)eqInst), true, false);
        }
    }
}
