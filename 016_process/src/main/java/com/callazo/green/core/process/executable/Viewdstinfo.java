/*
 * Console command that reads the daylight saving settings of a BACnet device or router and prints
 * them. builtinMain runs four steps in order and stops with exit code 2 at the first failure. The
 * steps are: check the device type, request an upload of each DST override node, wait up to 2000
 * ms for those uploads, then print the offsets and ten start/end date pairs. All steps after the
 * check share one data session, which try-with-resources closes on every path.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Viewdstinfo extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "To view DST dates in the module";
        info.usage = "Navigate to a device node and type viewdstinfo";
    }

    public static CoreProcInfo getProcInfo() {
            return info;
        }

    @Override
    public int builtinMain() {
        // Checked before the session is opened, so a wrong location never opens a database
        // session.
        if(!verifyIsBACnetDevice()) return 2;

        try (CoreDataSession cds = CoreDataSession.open(8))
        {
            // findMyDevice is called again after the check; the override lookups below all use
            // this session copy of the device.
            CoreBACnetHWDevice myDevice = (CoreBACnetHWDevice) cds.getCorrespondingCoreNode(getCurrentNode().findMyDevice());

            // Each helper prints its own error, so builtinMain only maps false to exit code 2.
            if (!putDST_NodesOnDeferredList(cds, myDevice))
                return 2;

            if (!uploadValues(cds))
                return 2;

            if (!showResults(myDevice))
                return 2;
        }
        catch (CoreDatabaseException e) {
            stderr.println("Failed to view DST dates: " + e.getMessage());
            return 2;
        }
        return 0;
    }

    /**
     * Looks up the device above the current node and accepts it only by node type; a missing
     * device and a wrong type both print to stderr and return false.
     */
    private boolean verifyIsBACnetDevice() {
        try {
            short type = getCurrentNode().findMyDevice().getNodeType();
            // BACnet device or BACnet router node types
            if (type == 204 || type == 233)
                return true;
            else {
                stderr.println("Viewdstinfo command is implemented only for BACnet device or router");
                return false;
            }
        } catch (CoreNotFoundException e) {
            stderr.println("Couldn't find device node from your current location in a tree. Select device or equipment node and try again");
            return false;
        }
    }

    /**
     * Puts the field session into deferred access, then requests an upload for each parameter in
     * the "DST" group, so that uploadValues can wait for them together. A parameter with no
     * override node is reported on stdout and skipped rather than failing. If showResults later
     * reads that node, the gap surfaces there as the NullPointerException branch.
     */
    private boolean putDST_NodesOnDeferredList(CoreDataSession cds, CoreBACnetHWDevice device) {
        try
        {
            cds.getFieldDataSession().deferAccess();
            for(InstanceOverrideParameter ipo: InstanceOverrideParameter.getParameterGroup("DST")) {
                CoreNode node = InstanceOverride.getInstanceOverrideNode(device, ipo);
                if(node != null) {
                    cds.getFieldDataSession().doUpload(node, false, false, FieldPriority.PARUPLOAD.getInteger());
                }
                else
                    stdout.println("Driver does not have override node: " + ipo.toString());
            }
        }
        catch (CJException e)
        {
            stderr.println("Failed to view DST dates: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns true only when getDeferredNodes comes back empty after waiting at most 2000 ms,
     * which is the "2 seconds" in the message. An empty list is taken as all requested uploads
     * done; a non-empty list or a CJException returns false.
     */
    private boolean uploadValues(CoreDataSession cds) {
        try {
            if (cds.getDeferredNodes(2000L, true, true, FieldPriority.DEFAULT).isEmpty()) {
                return true;
            }
            else {
                stderr.println("Failed to get DST dates from the module within 2 seconds.");
            }
        }
        catch (CJException e) {
            stderr.println("Failed to view DST dates: " + e.getMessage());
        }
        return false;
    }

    /**
     * Reads the override nodes by fixed parameter, so it relies on the uploads above having
     * refreshed them. It prints the start time in the system locale, both offsets as minutes, the
     * uses-DST display value, then one line per DST period from index 0 to 9.
     */
    private boolean showResults(CoreBACnetHWDevice device) {
        try {
            CoreNode startTime = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_TIME);
            // If the start-time node is null, the cast still passes and getValue throws the
            // NullPointerException handled below.
            stdout.println("DST start: " + CJTimeContent.formatTime(((CoreTimeNode)startTime).getValue(), LanguageManager.getSystemLocale(), true));
            stdout.println ("DST offset: " + InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_OFFSET).getValueString() + " mins");
            stdout.println("UTC offset: " + InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.UTC_OFFSET).getValueString() + " mins");
            stdout.println("Uses DST: " + InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.USESDAYLIGHTSAVINGS).getDisplayValueString());
            stdout.println();

            // Ten start/end pairs, DS_START_DATE_0 through _9 with matching end dates, each
            // printed as "start --> end".
            CoreDateNode start = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_0);
            CoreDateNode end = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_0);
            stdout.println(start.getValueString() + " --> " + end.getValueString()); //getValueString() pretty print date and time
            start = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_1);
            end = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_1);
            stdout.println(start.getValueString() + " --> " + end.getValueString());
            start = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_2);
            end = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_2);
            stdout.println(start.getValueString() + " --> " + end.getValueString());
            start = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_3);
            end = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_3);
            stdout.println(start.getValueString() + " --> " + end.getValueString());
            start = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_4);
            end = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_4);
            stdout.println(start.getValueString() + " --> " + end.getValueString());
            start = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_5);
            end = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_5);
            stdout.println(start.getValueString() + " --> " + end.getValueString());
            start = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_6);
            end = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_6);
            stdout.println(start.getValueString() + " --> " + end.getValueString());
            start = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_7);
            end = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_7);
            stdout.println(start.getValueString() + " --> " + end.getValueString());
            start = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_8);
            end = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_8);
            stdout.println(start.getValueString() + " --> " + end.getValueString());
            start = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_9);
            end = (CoreDateNode)InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_9);
            stdout.println(start.getValueString() + " --> " + end.getValueString());
            return true;
        }
        catch(CJException e) {
            stderr.println("Failed to view DST dates: " + e.getMessage());
            return false;
        }
        catch(NullPointerException e) {
            stderr.println("Failed to view DST dates: driver does not have all DST override nodes");
            return false;
        }
    }
}
