/*
 * Watches the equipment hierarchy through a change-watch context and keeps DiscoveredDevice beans
 * in step with it, reporting to a DiscoveryChangeListener. The constructor watches the network
 * that holds the CCN gateway for new integrators. The integrator watcher puts the equipment
 * watcher on each integrator, and the equipment watcher turns qualifying BACnet equipment that has
 * a control device into a new discovered device for a DiscoveryConsumer listener. Beans passed to
 * registerDevice are watched with this manager as the watcher and the bean as the key. Its
 * callbacks update the bean and then call change or delete. The session and watch context opened
 * by the constructor are released by close.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.BeanDelegate;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.ccn.DiscoveredDevice;
import com.callazo.green.core.ccn.SetupTreeHelper;
import com.callazo.green.core.data.AbstractChangeWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.ChangeWatcher;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.web.ccn.autodiscovery.DiscoveryConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * DiscoveryChangeManager, listens to following events:
 * - Equipment hierarchy change
 */

public class DiscoveryChangeManager extends AbstractChangeWatcher
{
    private static final CJTrace trace = new CJTrace(DiscoveryChangeManager.class);

    /**
     * Null until setListener is called. The instanceof DiscoveryConsumer checks treat null as not
     * a consumer, so no discovered devices are created before a listener is set.
     */
    DiscoveryChangeListener listener;
    ChangeWatchContext notifier;
    /**
     * Attributes watched on both the device and its equipment. nodeReload also replays all of them
     * through handleDeviceChanges.
     */
    Set<NodeAttribute> deviceAttributes;
    /**
     * Ancestors of the equipment are watched only for this attribute, so renaming a parent reaches
     * nodeAttrChange as a DISPLAY_NAME change.
     */
    Set<NodeAttribute> displayAttribute;
    CoreDataSession cds;

    /**
     * Watches keyed by the equipment's own dbid object (not by a bean), so its callbacks never go
     * through the manager's bean-casting handlers.
     */
    ChangeWatcher equipmentAddWatcher = new AbstractChangeWatcher()
    {
        // Fires for the CONTROL_DEVICE-only watch set up in childAdd or handleDeviceChanges, once
        // the equipment gets a control device.
        public void nodeAttrChange(Object registrationKey, Long dbid, List<NodeAttribute> changedAttributes)
        {
            CoreBACnetEquipmentNode equipment = getCcnEquipmentNode(dbid);
            if(equipment != null && listener instanceof DiscoveryConsumer)
                createTrueDiscoveredDevice(equipment);
        }

        // Called by the watch context for children of integrators, and directly by
        // integratorAddWatcher for an integrator's existing children.
        public void childAdd(Object parentKey, Long parentDbid, Long childDbid)
        {
            CoreBACnetEquipmentNode equipment = getCcnEquipmentNode(childDbid);
            if(equipment != null)
            {
                if(listener instanceof DiscoveryConsumer)
                {
                    // Checked with a null key, so a dbid that already carries a watch is skipped
                    // rather than handled twice.
                    if (!notifier.isWatched(null, equipment.getDbidObject()))
                    {
                        // With a control device the bean can be built now. Otherwise the equipment
                        // waits on a watch for that attribute, and nodeAttrChange above completes
                        // it later.
                        if (equipment.hasAttribute(CoreNode.CONTROL_DEVICE))
                            createTrueDiscoveredDevice(equipment);
                        else
                        {
                            Set<NodeAttribute> equipmentAttributes = new HashSet<NodeAttribute>();
                            equipmentAttributes.add(CoreNode.CONTROL_DEVICE);
                            notifier.addWatch(equipment.getDbidObject(), equipment.getDbidObject(), equipmentAttributes,
                                    equipmentAddWatcher, true);
                        }
                    }
                }
            }
        }

        // Returns null for anything that should be ignored: a missing node, a node that is not
        // BACnet equipment after following a link, or equipment that is neither generic nor
        // user-created.
        private CoreBACnetEquipmentNode getCcnEquipmentNode(Long dbid)
        {
            try
            {
                CoreNode node = cds.getNode(dbid);
                // node type 2 is a link; follow it to its target
                if(node.getNodeType() == 2)
                    node = node.getCoreNodeAttribute(CoreNode.TARGET);
                if(!(node instanceof CoreBACnetEquipmentNode))
                    return null;
                EquipmentNodeHelper helper = new EquipmentNodeHelper((CoreBACnetEquipmentNode) node);
                if(!helper.isGeneric() && !helper.isUserCreated())
                    return null;

                return (CoreBACnetEquipmentNode) node;
            }
            catch(CoreNotFoundException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        // Builds the device bean first, because collectEquipmentInfo takes it as input for the
        // equipment bean handed to the consumer.
        private void createTrueDiscoveredDevice(CoreBACnetEquipmentNode equipment)
        {
            try
            {
                CoreHWDevice ccnDevice = (CoreHWDevice) equipment.getCoreNodeAttribute(CoreNode.CONTROL_DEVICE);
                DiscoveredDevice deviceBean = new BeanDelegate().collectDeviceInfo(ccnDevice);
                DiscoveredDevice equipmentBean = new BeanDelegate().collectEquipmentInfo(equipment, deviceBean);
                equipmentBean.setState((short) 5);
                ((DiscoveryConsumer) listener).updateOnApplyChanges("Added generic equipment", equipmentBean);

                // Removed only after the consumer has been told. If any step above throws
                // CJException, the pending watch is left in place and a later CONTROL_DEVICE
                // change retries.
                notifier.removeWatch(equipment.getDbidObject(), equipment.getDbidObject());
            }
            catch(CJException e)
            { }
        }
    };

    /**
     * Attached to the network node with no attributes, so it reacts only to children being added
     * or moved there.
     */
    ChangeWatcher integratorAddWatcher = new AbstractChangeWatcher()
    {
        public void childAdd(Object parentKey, Long parentDbid, Long childDbid)
        {
            try
            {
                CoreNode integrator = cds.getNode(childDbid);

                // The isWatched check stops an integrator that is moved back and forth from
                // getting a second equipment watch.
                if (integrator instanceof CoreBACnetHWDevice && !notifier.isWatched(integrator, integrator.getDbidObject()))
                {
                    // Watch the integrator for equipment add/move events
                    notifier.addWatch(integrator, integrator.getDbidObject(), Collections.EMPTY_SET, equipmentAddWatcher, true);

                    // Equipment already under the integrator causes no childAdd event, so each
                    // child is fed through the same path by hand.
                    List<CoreNode> children = integrator.getChildrenByType((short) 207);
                    for(CoreNode child : children)
                    {
                        equipmentAddWatcher.childAdd(integrator.getDbidObject(), integrator.getDbidObject(), child.getDbidObject());
                    }
                }
            }
            catch (CoreNotFoundException e)
            {
                // ignored
            }
        }

        // An integrator moved under the network is treated exactly like a new one.
        public void childMove(Object toParentKey, Long toParentDbid, Long childDbid)
        {
            childAdd(toParentKey, toParentDbid, childDbid);
        }
    };

    /**
     * If a CJException is thrown part way, the remaining fields stay null. close checks notifier
     * and cds for null for that reason.
     */
    public DiscoveryChangeManager(UserSession userSession)
    {
        try
        {
            if (trace.general) trace.info("Creating a DiscoveryChangeManager.");
            cds = CoreDataSession.open(userSession);
            notifier = ChangeWatchContext.getWatchContext(cds);
            deviceAttributes = new HashSet<NodeAttribute>();
            deviceAttributes.add(CoreNode.MODEL_NUMBER);
            deviceAttributes.add(CoreNode.MAC_ADDRESS);
            deviceAttributes.add(CoreNode.CONTROL_DEVICE);
            deviceAttributes.add(CoreNode.DISPLAY_NAME);
            deviceAttributes.add(CoreNode.ALT_ICON);

            displayAttribute = new HashSet<NodeAttribute>();
            displayAttribute.add(CoreNode.DISPLAY_NAME);

            // The integrators live under the network that is the parent of the CCN gateway node,
            // so that network is what gets watched.
            CoreNetwork networkNode = (CoreNetwork) CcnGatewaySettings.findCcnGatewayInBNet(cds).getParent();

            // Add watch on for integrator add/move event
            notifier.addWatch(networkNode, networkNode.getDbidObject(), Collections.EMPTY_SET, integratorAddWatcher, true);

            // Integrators present at start-up get the equipment watcher directly. Their existing
            // equipment is not replayed here, unlike in integratorAddWatcher.
            List<CoreNode> integrators = networkNode.getChildrenByType((short) 233);
            for(CoreNode integrator : integrators)
                notifier.addWatch(integrator, integrator.getDbidObject(), Collections.EMPTY_SET, equipmentAddWatcher, true);
        }
        catch(CJException e)
        {
            if (trace.on) trace.error("Failure in the Constructor!", e);
        }
    }

    /**
     * Synchronized and safe to call again: each addWatch is guarded by isWatched for this bean's
     * key.
     */
    public synchronized void registerDevice(DiscoveredDevice device)
    {
        if (trace.general) trace.info("Register for change listening on: equipmentDbid[ " + device.getEquipmentDbid() + "], deviceDbid[" + device.getDbid() + "]");
        if (device.getDbid() != null)
        {
            if(!notifier.isWatched(device, device.getDbid()))
                notifier.addWatch(device, device.getDbid(), deviceAttributes, DiscoveryChangeManager.this, true);
        }
        // Ancestor watches are added only when the equipment watch is new for this key. After a
        // move, unregisterDevice must clear it first or the new parent chain is never watched.
        if (device.getEquipmentDbid() != null)
        {
            if(!notifier.isWatched(device, device.getEquipmentDbid()))
            {
                notifier.addWatch(device, device.getEquipmentDbid(), deviceAttributes, DiscoveryChangeManager.this, true);
                // watch every parent of the equipment for display name changes
                try
                {
                    CoreNode parent = cds.getNode(device.getEquipmentDbid()).getParent();
                    while (parent != null)
                    {
                        if(!notifier.isWatched(device, parent.getDbidObject()))
                            notifier.addWatch(device, parent.getDbidObject(), displayAttribute, DiscoveryChangeManager.this, true);
                        // Walks up to the root, so every ancestor up to the top of the tree gets a
                        // display-name watch for this bean.
                        parent = parent.getParent();
                    }
                }
                catch (CoreNotFoundException e)
                {
                    // ignored
                }
            }
        }
    }

    public synchronized void unregisterDevice(DiscoveredDevice device)
    {
        if (trace.general) trace.info("Unregister change listening on: equipmentDbid[ " + device.getEquipmentDbid() + "], deviceDbid[" + device.getDbid() + "]");
        // Called with the bean as key and a null dbid. registerDevice re-adds only watches that
        // isWatched no longer reports for this key.
        notifier.removeWatch(device, null);
    }

    public void setListener(DiscoveryChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Swaps in a listener that only traces, so callbacks arriving after the UI detaches do
     * nothing. It is not a DiscoveryConsumer, so equipment discovery stops too.
     */
    public void unSetListener()
    {
        this.listener = new DiscoveryChangeListener()
        {
            public void change(DiscoveredDevice device)
            {
                if (trace.general)
                    trace.info("Change detected on device " + device.getBus() + "," + device.getElement() + " is ignored due to unregistered change listener.");
            }

            public void delete(DiscoveredDevice device)
            {
                if (trace.general)
                    trace.info("Delete detected on device " + device.getBus() + "," + device.getElement() + " is ignored due to unregistered delete listener.");
            }
        };
    }

    /**
     * Re-reads each changed attribute from the session into the bean. Attributes not listed here
     * are ignored. A node that cannot be found skips only that attribute.
     */
    private void handleDeviceChanges(DiscoveredDevice discoveredDevice, List<NodeAttribute> changedAttributes)
    {
        for(NodeAttribute nodeAttr : changedAttributes)
        {
            if(CoreNodeConstants.MODEL_NUMBER == nodeAttr)
            {
                Long nodeDbid = discoveredDevice.getDbid();

                try
                {
                    if (trace.general) trace.info("Detected modelNumber change of deviceDbid: [" + nodeDbid + "]");
                    CoreNode changedNode = cds.getNode(nodeDbid);
                    discoveredDevice.setModelInternal(changedNode.getAttribute(CoreNodeConstants.MODEL_NUMBER));
                }
                catch(CoreNotFoundException e)
                {
                    continue;
                }
            }
            else if(CoreNodeConstants.MAC_ADDRESS == nodeAttr)
            {
                Long nodeDbid = discoveredDevice.getDbid();

                try
                {
                    if (trace.general) trace.info("Detected macAddress change of deviceDbid: [" + nodeDbid + "]");
                    CoreNode changedNode = cds.getNode(nodeDbid);
                    // The MAC address attribute is parsed as an integer element number. A
                    // non-numeric value throws NumberFormatException, which is not caught in this
                    // method.
                    discoveredDevice.setElement(Integer.parseInt(changedNode.getAttribute(CoreNodeConstants.MAC_ADDRESS)));
                }
                catch(CoreNotFoundException e)
                {
                    continue;
                }
            }
            // the controlDevice has changed: either the equipment has a control device again, or the device
            // was made inactive.
            else if (CoreNodeConstants.CONTROL_DEVICE == nodeAttr)
            {
                // Uses the equipment dbid rather than the device dbid, because the equipment owns
                // the CONTROL_DEVICE attribute.
                Long nodeDbid = discoveredDevice.getEquipmentDbid();

                try
                {
                    CoreNode changedNode = cds.getNode(nodeDbid);
                    // Only node type 207 is handled, the same type the integrator watcher collects
                    // as equipment children.
                    if(changedNode.getNodeType() != 207)
                        continue;

                    if (trace.general) trace.info("Detected controlDevice change of deviceDbid: [" + nodeDbid + "]");
                    CcnAddress address = SetupTreeHelper.getAddress((CoreEquipmentNode) changedNode);
                    discoveredDevice.setBus(address.getBus());
                    discoveredDevice.setElement(address.getElement());

                    try
                    {
                        // On success the bean points at the current control device, and
                        // registerDevice adds watches for the new device dbid.
                        CoreNode controlDeviceNode = changedNode.findMyControlDevice();
                        discoveredDevice.setDbid(controlDeviceNode.getDbid());
                        registerDevice(discoveredDevice);
                    }
                    catch(CoreNotFoundException e)
                    {
                        // The device was made in-active, notify the listener and then change our watching to the equipment only
                        // for the addition of a replacement controlDevice.
                        unregisterDevice(discoveredDevice);
                        // delete is called only after the bean's watches are gone. The isWatched
                        // check in nodeAttrChange then suppresses a following change call.
                        listener.delete(discoveredDevice);
                        Set<NodeAttribute> equipmentAttributes = new HashSet<NodeAttribute>();
                        equipmentAttributes.add(CoreNode.CONTROL_DEVICE);
                        notifier.addWatch(changedNode.getDbidObject(), changedNode.getDbidObject(),
                                equipmentAttributes, equipmentAddWatcher, true);
                        // Returns instead of continuing, so attributes later in the list are not
                        // processed once the device is reported deleted.
                        return;
                    }
                }
                catch(CoreNotFoundException e)
                {
                    continue;
                }
            }
            else if(CoreNodeConstants.DISPLAY_NAME == nodeAttr)
            {
                // Always reads the equipment's name, even when the event came from an ancestor
                // watched through displayAttribute.
                Long nodeDbid = discoveredDevice.getEquipmentDbid();

                try
                {
                    if (trace.general) trace.info("Detected displayName change of deviceDbid: [" + nodeDbid + "]");
                    CoreNode changedNode = cds.getNode(nodeDbid);
                    String displayName = changedNode.getDisplayName();
                    discoveredDevice.setEqDisplayNameInternal(displayName);
                }
                catch(CoreNotFoundException e)
                {
                    continue;
                }
            }
            else if(CoreNodeConstants.ALT_ICON == nodeAttr)
            {
                // Only traced; the bean is not updated for an icon change.
                if (trace.general) trace.info("Detected icon change of deviceDbid: [" + discoveredDevice.getEquipmentDbid() + "]");
            }
        }
    }

    /**
     * The notifier is closed first, and the session is closed in finally even if closing the
     * notifier throws. A CoreIntegrityException from either is discarded.
     */
    public void close()
    {
        try
        {
            try
            {
                if(notifier != null)
                    notifier.close();
            }
            finally
            {
                if(trace.general) trace.info("Closing DiscoveryChangeManager");
                if(cds != null)
                    cds.close();
            }
        }
        catch (CoreIntegrityException e)
        {
        }
    }

    /**
     * Every watch with this manager as watcher is keyed by a DiscoveredDevice, which is what makes
     * the casts in these callbacks hold.
     */
    @Override
    public void nodeMove(Object nodeKey, Long nodeDbid, Long toParentDbid)
    {
        DiscoveredDevice discoveredDevice = (DiscoveredDevice) nodeKey;

        try
        {
            // Looked up after the move, so the path is that of the new parent.
            CoreNode changedNode = cds.getNode(nodeDbid).getParent();
            discoveredDevice.setGeoGqlLoc(changedNode.getPath());
            // Re-registering rebuilds the ancestor display-name watches for the new position in
            // the tree.
            unregisterDevice(discoveredDevice);
            registerDevice(discoveredDevice);
            listener.change(discoveredDevice);
        }
        catch (CoreNotFoundException e)
        {
        }
    }

    @Override
    public void nodeDelete(Object nodeKey, Long nodeDbid)
    {
        DiscoveredDevice discoveredDevice = (DiscoveredDevice) nodeKey;
        // Deleting the device node or an ancestor does nothing here. Only deleting the equipment
        // itself reports the bean as deleted.
        if (nodeDbid.equals(discoveredDevice.getEquipmentDbid()))
        {
            unregisterDevice(discoveredDevice);
            listener.delete(discoveredDevice);
        }
    }

    /**
     * nodeDbid may be the device, the equipment or an ancestor, depending on which of the bean's
     * watches fired.
     */
    public void nodeAttrChange(Object nodeKey, Long nodeDbid, List<NodeAttribute> changedAttributes)
    {
        DiscoveredDevice discoveredDevice = (DiscoveredDevice) nodeKey;
        handleDeviceChanges(discoveredDevice, changedAttributes);
        // The listener is notified after every batch, even when every attribute was skipped,
        // unless the device was reported deleted and its watches removed.
        if(notifier.isWatched(discoveredDevice, nodeDbid))
            listener.change(discoveredDevice);
    }

    public void nodeReload(Object nodeKey, Long nodeDbid, NodeAttribute attr)
    {
        DiscoveredDevice discoveredDevice = (DiscoveredDevice) nodeKey;
        if (trace.general) trace.info("Reloading all attributes for deviceDbid: [" + nodeDbid + "]");
        // The list is built from a HashSet, so its order is unspecified. If CONTROL_DEVICE comes
        // before other attributes and the device is gone, those attributes are not processed.
        handleDeviceChanges(discoveredDevice, new ArrayList<NodeAttribute>(deviceAttributes));
        if(notifier.isWatched(discoveredDevice, nodeDbid))
            listener.change(discoveredDevice);
    }
}
