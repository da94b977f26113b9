/*
 * Runs a shell command that either flips the system NAT flag in configuration or rewrites the
 * event recipient of member 0 in the recipient list of BACnet IP devices; the messages call this
 * notification class 1. builtinMain reads one keyword or address, validates it, opens an audit
 * transaction and passes the reset flag, the parsed MAC bytes and the recipient instance to a
 * NatWalker. The walker starts at the enclosing device, or at the current node when there is none.
 * It edits each qualifying device in its own data session and collects one line per device or
 * problem, which displayResults prints. builtinMain creates and closes the audit log; the walker
 * only adds details to it.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Nat extends CoreBuiltinBase {
    private static final CJTrace trace = new CJTrace(Nat.class);

    /**
     * Static command metadata returned by getProcInfo; the static block fills it once when the
     * class loads.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "nat fills notification class 1 with address or resets to device instance for use with nat boxes.";
        info.usage =    "nat <address> .......................... puts the address in NC1 of member 0\r\n" +
                        "nat reset .......................... puts device instance in NC1 of member 0\r\n" +
                        "nat enable .................................. Enables NAT on the system node\r\n" +
                        "nat disables ................................ Disables NAT on the system node\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }


    @Override
    public int builtinMain() {
        // Set only by the reset branch; it tells the walker to write a device instance instead of
        // an address.
        boolean reset = false;
        // Stays null on the enable, disable and rejection paths, so the close at the end is
        // skipped for them.
        AuditLog auditLog = null;
        int result = 0;
        try {
            // The first argument is lowercased, so RESET or Enable also match; with no argument it
            // becomes the empty string, which is rejected below.
            String address = nextStringArg("").toLowerCase();
            byte[] mac = null;
            int eventRecipient = 0;
            // The location check runs before any argument check, so even enable and disable must
            // be run from a node in tree 2.
            if (!currentNode.isInTree(2)) {
                stderr.println("This command must be run from some place on the network tree. ");
                return 2;
            } else {
                if (address.equals("")) {
                    stderr.println("You must enter a valid IP address OR the word 'reset' ");
                    return 2;
                } else if(address.equals("enable")) {
                    // Enable and disable write the config flag and commit straight away, with no
                    // auto-manage check and no audit entry, and return before any walk.
                    currentNode.evalToNode("/trees/config/system/enable_nat").setBooleanAttribute(CoreNode.VALUE, true);
                    currentNode.getSession().commit();
                    stdout.println("NAT has been enabled.");
                    return 0;
                }  else if(address.equals("disable")) {
                    currentNode.evalToNode("/trees/config/system/enable_nat").setBooleanAttribute(CoreNode.VALUE, false);
                    currentNode.getSession().commit();
                    stdout.println("NAT has been disabled.");
                    return 0;
                }  else {
                    // Both reset and address modes need the auto-manage setting from
                    // InstanceOverride; without it nothing is changed.
                    if (!InstanceOverride.getAutoManageNC1()) {
                        stderr.println("NAT only works if you have 'auto manage nc' set.");
                        return 2;
                    } else {
                        if (address.equals("reset")) {
                            reset = true;
                            // An optional second argument gives the instance; 0, whether typed or
                            // defaulted, falls back to the configured event_recipient_instance,
                            // which itself defaults to 0 when unset.
                            eventRecipient = nextIntArg(0);
                            if (eventRecipient == 0) {
                                eventRecipient = currentNode.getSession().getExpectedNode("/trees/config/system/event_recipient_instance").getIntAttribute(CoreNode.VALUE, 0);
                            }
                            String msg = "Nat reset event recipient of Notification class 1 member 0 to device instance " + eventRecipient + " for the following devices: ";
                            auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, msg);
                            stdout.println(msg);
                        } else {
                            try {
                                // 47808 is supplied as the port value for this parse; it equals
                                // the 0xBAC0 shown in the error hint below.
                                mac = CJCommUtility.parseMacAddressString(address, MediaType.BACNET_IP, 47808);
                                String msg = "Nat set event recipient of Notification class 1 member 0 to address " + address + " for the following devices: ";
                                auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, msg);
                                stdout.println(msg);
                            } catch (CJException ex) {
                                stderr.println("The address entered of " + address + " is not a valid IP address.  Format should be 1.2.3.4:47808 or 1.2.3.4:0xBAC0 or 1.2.3.4");
                                return 2;
                            }
                        }
                    }
                }
            }

            //We passed!  Set all the notification classes.

            NatWalker mywalker = new NatWalker(reset, mac, eventRecipient, auditLog);
            // Keeps the current node when findMyDevice finds no device, so the walk can also start
            // above device level.
            CoreNode device = currentNode;
            try {
                device = device.findMyDevice();
            } catch (CoreNotFoundException ex) {
                //It's cool, just use current node if not on a device
            }
            // Calls process on the start node; children are reached only through the
            // walkChildrenList calls inside process.
            mywalker.start(device);
            List mylist = mywalker.getResults();
            // Reached only when the walk ends without an exception; a TreeWalkerException skips
            // the display and goes to the catch below.
            displayResults(mylist);
        } catch (Exception e) {
            // Any exception, including one rethrown by the walker, ends here. The trace is
            // printed, the results list is not shown, and the command returns 2.
            stderr.println(CJIO.traceToString(e));
            result = 2;

        }

        // Because this runs after the catch, the audit transaction is closed on both success and
        // failure.
        if(auditLog!=null) auditLog.close();
        return result;
    }

    /**
     * Prints the collected strings in visit order and then Done; an empty list prints only Done.
     */
    private void displayResults(List list) {
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            String item = (String) iter.next();
            stdout.println(item);

        }
        stdout.println("Done.");

    }

    /**
     * Visitor for one walk: it holds the mode chosen in builtinMain and accumulates result lines.
     */
    private static class NatWalker extends TreeWalker {
        private byte[] mac = null;
        boolean reset;

        int eventRecipient;
        short types[] = new short[]{202, 105};

        /**
         * Holds the full path of each edited device and a message for each skipped or failed node,
         * in visit order.
         */
        List resultList;
        AuditLog auditLog;

        public List getResults() {
            return resultList;
        }

        public NatWalker(boolean reset, byte[] mac, int eventRecipient, AuditLog auditLog) {
            this.reset = reset;
            this.mac = mac;
            this.eventRecipient = eventRecipient;
            this.auditLog = auditLog;
            resultList = new ArrayList(10);
        }


        /**
         * Handles one node. Nodes under a non-IP connection stop here without descending. Devices
         * in category 4352 are edited. The walk then goes on into category 32 children, unless an
         * edited device is not a router.
         */
        public void process(CoreNode node) throws TreeWalkerException {
            //Verify this is a BACnet Connection first before any offline editing.
            //Does not make sense to do this NAT thing on other than BACnet connections!
            Connection myconnection = null;
            try {
                CoreNode connPoint = node.findMyConnectionPoint();
                myconnection = ConnectionManager.getConnection(connPoint);
                // A connection that is not a BACnetIPConnection adds a message and returns, so
                // nothing below this node is visited.
                if (!(myconnection instanceof BACnetIPConnection)) {
                    String msg = "Can not change notifications for nodes under this connection point " + connPoint + " because connection was not of type IP but was " + myconnection.getName();
                    resultList.add(msg);
                    return; //stop here!
                }
            } catch (CJException ex) {
                String msg = "Connection for " + node + " is not valid. " + ex.getMessage();
                resultList.add(msg);
                return; //stop here
            }


            if (node.isInCategory(4352)) {
                CoreDataSession session = null;
                try {
                    // Edits go through a separate session opened for the same user, and the node
                    // is copied into it, so the changes commit or close with that session alone.
                    session = CoreDataSession.open(node.getSession().getUserSession(), 13);
                    CoreNode mynode = node.copyToOtherSession(session);
                    CoreNode recipientList = ((CoreBACnetHWDevice)mynode).findMyRecipientList();
                    // The member child is created when it is absent, so the getChild calls below
                    // find it.
                    if (!recipientList.hasChild("member")) {
                        recipientList.createNewChild("member");
                    }

                    if (reset) {
                        // Reset mode writes recipient value 0 and sets the device child to the
                        // text 8: followed by the instance; for example, instance 1234 gives
                        // 8:1234.
                        CoreNode recipient = recipientList.getChild("member").getChild("recipient");
                        recipient.setIntAttribute(CoreNode.VALUE, 0);
                        CoreNode recipientDevice = recipient.getChild("device");
                        recipientDevice.setValueString("8:" + eventRecipient);
                        auditLog.addDetail(mynode.getFullPath());
                        resultList.add(mynode.getFullPath());

                    } else {
                        // net becomes 0 when the parent network matches the system network, and
                        // otherwise the system network number. Example: system 1 with parent 1
                        // gives 0, and system 1 with parent 5 gives 1. A parent with no network
                        // number reads -1 and so takes the system number.
                        int systemNetwork = myconnection.getBACnetSystemNetworkNumber();
                        CoreNode myNetwork = mynode.getParent();
                        int network = myNetwork.getIntAttribute(CoreNode.NETWORK_NUMBER, -1);
                        if (systemNetwork == network) {
                            network = 0;
                        } else {
                            network = systemNetwork;
                        }

                        CoreNode recipient = recipientList.getChild("member").getChild("recipient");
                        // Address mode writes recipient value 1 and fills the address child
                        // instead of the device child.
                        recipient.setIntAttribute(CoreNode.VALUE, 1);
                        CoreNode address = recipient.getChild("address");
                        address.getChild("net").setIntAttribute(CoreNode.VALUE, network);
                        // len is set to 6 only when that child exists; otherwise only net and addr
                        // are written.
                        if (address.hasChild("len")) {
                            address.getChild("len").setIntAttribute(CoreNode.VALUE, 6);
                        }

                        CoreOctetStringNode macNode = (CoreOctetStringNode) recipient.getChild("address").getChild("addr");
                        // The same MAC byte array parsed in builtinMain is written to every
                        // device.
                        macNode.setValue(mac);
                        auditLog.addDetail(mynode.getFullPath());
                        resultList.add(mynode.getFullPath());

                    }

                    // Commits once per device, after the recipient fields and the audit detail are
                    // set; a CJException before this point leaves the session uncommitted, and the
                    // finally block closes it.
                    session.commit();

                    // A non-router device ends the descent here; routers fall through to walk
                    // their category 32 children.
                    if (!isBACnetRouter(mynode)) {
                        return;//only routers have their subnet walked further
                    }
                } catch (CJException e) {
                    if (trace.general) {
                        trace.error("Problem setting up notification class for " + node, e);
                    }
                    resultList.add("Problem setting up notification class for " + node + " Error=" + e.getMessage());
                    // Rethrowing as a TreeWalkerException aborts the whole walk, so later devices
                    // are not edited and builtinMain prints the trace instead of the list.
                    throw new TreeWalkerException(e);
                } finally {
                    // Runs on every exit from the try, including the early return for non-routers
                    // after the commit.
                    if (session != null) session.close();
                }
            }
            // Also reached for nodes outside category 4352, so intermediate nodes pass the walk on
            // to their children.
            walkChildrenList(node.getChildrenByCategory(32));
        }

        private boolean isBACnetRouter(CoreNode node) {
            return node.getNodeType() == 233
                    || node.getNodeType() == 237;
        }
    }
}
