/*
 * Presents the core node tree under trees/network as a hierarchy of discovery data entries for the
 * browser. The query, child-listing and parent methods all turn CoreNodes into device, network,
 * site or plain entries through createEntry. Any entry that is none of those three discovery types
 * is transparent: child lists take in its visible descendants in its place, and lookups climb past
 * it to the nearest visible ancestor. The static predicates sort entries by virtual state and
 * discovery flag attributes for filtering. A layer built from a browser session owns its
 * CoreDataSession and watch context, which reset reopens and close releases; a layer built on a
 * given session never closes it and cannot be reset.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeSetWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.ChangeWatcherGlobal;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreCMnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataEntryAddException;
import com.callazo.green.web.data.DataEntryDeleteException;
import com.callazo.green.web.data.DataEntryNotFoundException;
import com.callazo.green.web.data.GenericDataAttribute;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.TruePredicate;

public class BacnetDiscoveryDataAccessLayer implements DataAccessLayer {
    /**
     * Matches any entry that is not a device, network or site discovery entry; matching entries
     * get no place of their own in the hierarchy.
     */
    private static Predicate TRANSPARENCY_FILTER =
        new Predicate(){
            public boolean evaluate(Object o){
                return !(o instanceof DeviceDataEntry) &&
                       !(o instanceof DiscoveryNetworkDataEntry) &&
                       !(o instanceof DiscoverySiteDataEntry);
            }
        };
    
    /**
     * Matches any virtual entry, with no attribute check.
     */
    public static Predicate EQUIPMENT =
        new Predicate() {
            public boolean evaluate(Object object) {
                    DataEntry dataEntry = (DataEntry)object;
                    return dataEntry.isVirtual();
                }
            };

    public static Predicate DRIVER =
        new Predicate() {
            public boolean evaluate(Object object) {
                DataEntry dataEntry = (DataEntry)object;
                CoreNode coreNode = (CoreNode)dataEntry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
                // A missing CoreNode attribute yields false rather than an exception; the node
                // must also be in category 1048576.
                return dataEntry.isVirtual() && coreNode!=null && coreNode.isInCategory(1048576);
            }
        };

    public static Predicate DEVICES =
        new Predicate() {
            public boolean evaluate(Object object) {
                // A non-virtual entry flagged as neither router nor controller is not a device
                // here.
                return ROUTERS.evaluate(object) || CONTROLLERS.evaluate(object);

            }
        };

        public static Predicate ROUTERS =
            new Predicate() {
                public boolean evaluate(Object object) {
                    DataEntry dataEntry = (DataEntry)object;
                    // Compared by identity with Boolean.TRUE, so an absent or null attribute
                    // counts as false.
                    return !dataEntry.isVirtual() && (dataEntry.getAttribute(DiscoveryDataAttribute.IsRouter.attr()) == Boolean.TRUE);
                }
            };

        public static Predicate CONTROLLERS =
            new Predicate() {
                public boolean evaluate(Object object) {
                    DataEntry dataEntry = (DataEntry)object;
                    return !dataEntry.isVirtual() && (dataEntry.getAttribute(DiscoveryDataAttribute.IsController.attr()) == Boolean.TRUE);
                }
            };

    public static Predicate IMPORTED =
        new Predicate() {
            public boolean evaluate(Object object) {
                DataEntry dataEntry = (DataEntry)object;
                // Ignores virtual state; IMPORTED_DEVICES adds the DEVICES test on top.
                return dataEntry.getAttribute(DiscoveryDataAttribute.IsImported.attr()) == Boolean.TRUE;
            }
        };

    public static Predicate IMPORTED_DEVICES =
        new Predicate() {
            public boolean evaluate(Object object) {
                return DEVICES.evaluate(object) && IMPORTED.evaluate(object);
            }
        };

    public static Predicate NETWORKS =
        new Predicate() {
            public boolean evaluate(Object object) {
                DataEntry dataEntry = (DataEntry)object;
                // Only the flag attribute is checked; the entry's type plays no part.
                return dataEntry.getAttribute(DiscoveryDataAttribute.IsNetwork.attr()) == Boolean.TRUE;
            }
        };

    public static Predicate SITES =
        new Predicate() {
            public boolean evaluate(Object object) {
                DataEntry dataEntry = (DataEntry)object;
                return dataEntry.getAttribute(DiscoveryDataAttribute.IsSite.attr()) == Boolean.TRUE;
            }
        };


    /**
     * Session every lookup runs on; it is owned by this layer only when closeSession is true.
     */
    CoreDataSession cds;
    WebBrowserSession wbs;
    ChangeWatcherGlobal dataListener;
    ChangeWatchContext notifier;
    /**
     * False for a layer wrapping a caller's session; it guards both reset and close.
     */
    boolean closeSession = true;
    protected DeleteNetworkNode cleanDelete = new DeleteNetworkNode();
    
    /**
     * The listener is stored before reset, because reset registers it with the new watch context.
     */
    public BacnetDiscoveryDataAccessLayer(WebBrowserSession wbs, ChangeWatcherGlobal wbListener) {
        this.wbs = wbs;
        this.dataListener = wbListener;
        reset();                                             // opens the session and registers the listener
        wbs.getDiscoveryCacheManager();    // call to engage the observer
    }

    /**
     * Wraps a caller-owned session: close leaves it open and reset throws. The notifier stays
     * null, so registered returns false and unregistering does nothing. wbs is set only for a
     * browser user session, otherwise getDiscoveryCacheManager returns null.
     */
    public BacnetDiscoveryDataAccessLayer(CoreDataSession cds) {
        this.closeSession = false;
        this.cds = cds;
        this.notifier = null;
        if (cds.getUserSession() instanceof WebBrowserSession) {
            wbs = (WebBrowserSession) cds.getUserSession();
        }
    }


    public Predicate bindFilter(Predicate predicate) {
        // No need to do anything extra. All the data entries wrap their objects.
        return predicate;
    }

    public void commit() {
        cds.commit();
    }

    public void reset() {
        if (!closeSession) throw new IllegalStateException("Can't reset a BACnetDiscoveryDataAccessLayer with an unclosable session");

        try {
            // Releases any earlier session and watch context before opening new ones, so repeated
            // resets do not leave them open.
            close();
            cds = CoreDataSession.open(wbs, 9);
            notifier = ChangeWatchContext.getWatchContext(cds);
            // The listener watches all attributes globally, with the two USB change properties
            // passed as extra properties.
            HashSet<ChangeProperty> props =  new HashSet<ChangeProperty>();
            props.add(ChangeProperty.USB_COMM_ENABLED);
            props.add(ChangeProperty.USB_ROUTER_ENABLED);

            notifier.addGlobalWatchForAllAttributes(dataListener, props, true);
            // Change-set notifications are added only if the listener implements that interface.
            if (dataListener instanceof  ChangeSetWatcher){
                notifier.addChangeSetWatcher((ChangeSetWatcher) dataListener );
            }
        } catch (CoreDatabaseException e) {
            // The database failure becomes unchecked, so the constructor that calls reset declares
            // no exception.
            throw new CJRuntimeException("Could not open session: " + e.getMessage());
        }
    }

    /**
     * Each call creates a fresh generic attribute for the name.
     */
    public DataAttribute getAttributeConstant(String s) {
        return GenericDataAttribute.create(s);
    }

    public DataEntry queryById(Object id) throws DataEntryNotFoundException {
        try {
            // The id must be a Long database id.
            CoreNode forId = cds.getNode((Long)id);
            return createQueryEntry(forId);
        }
        catch (CoreNotFoundException cnfe) {
            throw new DataEntryNotFoundException("Failed to find DataEntry " + id, cnfe);
       
        } catch (CoreDataSession.ZombieException e) {
            // A closed session is reported as not found, so callers handle a single exception
            // type.
            throw new DataEntryNotFoundException("Location closed ", e);
        }
    }

    public DataEntry queryByPath(String path) throws DataEntryNotFoundException {
        try {
            // The path is evaluated from the session root.
            CoreNode forPath = cds.getRoot().evalToNode(path);
            return createQueryEntry(forPath);
        }
        catch (CoreExpressionException cnfe) {
            throw new DataEntryNotFoundException("Failed to find DataEntry " + path, cnfe);
        } catch (CoreDataSession.ZombieException e) {
            throw new DataEntryNotFoundException("Location closed ", e);
        }
    }

    public DataEntry queryByRelativePath(DataEntry dataEntry, String path) throws DataEntryNotFoundException {
        try {
            CoreNode start = getCoreNode(dataEntry);
            // A virtual entry starts from the node of its virtual entry, the device it is attached
            // to.
            if (dataEntry.isVirtual()){
                start = getCoreNode(dataEntry.getVirtualEntry());
            }
            final CoreNode forPath = start.evalToNode(path);
            return createQueryEntry(forPath);
        }
        catch (CoreExpressionException cnfe) {
            throw new DataEntryNotFoundException("Failed to find DataEntry " + path + " at " + dataEntry.getPath(), cnfe);
        } catch (CoreDataSession.ZombieException e) {
            throw new DataEntryNotFoundException("Location closed ", e);
        }
    }

    /**
     * If the node maps to a transparent entry, its nearest visible ancestor is returned instead; a
     * null result means there is none, and that is reported as not found.
     */
    private DataEntry createQueryEntry(CoreNode coreNode) throws DataEntryNotFoundException {
        DataEntry de = createEntry(coreNode);
        if(isTransparent(de)) {
            de = getParent(de);
            if (de == null)
                throw new DataEntryNotFoundException("DataEntry " + coreNode + " is not an equipment or device or a child of one");
        }
        return de;
    }

    /**
     * The order of the checks matters. Link nodes in category 268435456 are first swapped for
     * their TARGET, then discovered nodes are refused, then the type tests run: hardware devices,
     * equipment in category 2105344, networks, sites. Anything else becomes a plain CoreDataEntry,
     * which the transparency filter treats as transparent.
     */
    protected DataEntry createEntry(CoreNode node) throws DataEntryNotFoundException {
        if (node.isInCategory(268435456)){
            try {
                node = node.getCoreNodeAttribute(CoreNode.TARGET);
            } catch (CoreNotFoundException e) {
                throw new DataEntryNotFoundException("Could not find the target of an equipment link node",e);
            }
        }
        // Applies to the link target too, since it runs after the swap.
        if (node.isDiscovered()) throw new DataEntryNotFoundException(node.getPath() + " we don't use the old bacnet discovery nodes in the new discovery");

        if(node instanceof CoreBACnetHWDevice) return new BacnetDeviceDataEntry((CoreBACnetHWDevice) node, this);

        if((node instanceof CoreBACnetEquipmentNode) && node.isInCategory(2105344)) {
            // equipment nodes related to devices are really device entries
            DeviceDataEntry entry = new BacnetDeviceDataEntry((CoreBACnetEquipmentNode) node, this);
            // An equipment node with no device behind it is refused rather than returned as a
            // device entry.
            if (entry.getVirtualEntry()== null) throw new DataEntryNotFoundException(node.getPath() + " is not attached to a device");
            return entry;
        }

        if (node instanceof CoreCMnetHWDevice) return new CmnetDeviceDataEntry((CoreCMnetHWDevice) node, this);

        if((node instanceof CoreCMnetEquipmentNode) && node.isInCategory(2105344)) {
            // equipment nodes related to devices are really device entries
            DeviceDataEntry entry = new CmnetDeviceDataEntry((CoreCMnetEquipmentNode) node, this);
            if (entry.getVirtualEntry()== null) throw new DataEntryNotFoundException(node.getPath() + " is not attached to a device");
            return entry;
        }
        // Both network kinds map to the same entry class.
        if((node instanceof CoreBACnetNetwork) ||
            (node instanceof CoreCMnetNetwork))
            return new DiscoveryNetworkDataEntry((CoreNetwork)node, this);

        if(node instanceof CoreSiteNode) return new DiscoverySiteDataEntry((CoreSiteNode) node, this);

        // Hope this never happens.
        return new CoreDataEntry(node, null);
    }

    /**
     * A CoreDataEntry exposes its node directly; other entries carry it in the CoreNode attribute,
     * which may be null.
     */
    private CoreNode getCoreNode(DataEntry dataEntry) {
        if(dataEntry instanceof CoreDataEntry)
            return ((CoreDataEntry)dataEntry).getCoreNode();
        return (CoreNode)dataEntry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
    }

    /**
     * For a non-virtual entry whose id resolves to a hardware device, builds one device entry per
     * equipment node from getEquipment(false). Virtual entries, non-device nodes and unknown ids
     * all get the shared empty list.
     */
    public List<DataEntry> getVirtualReferences(DataEntry dataEntry) {
        if (!dataEntry.isVirtual()) {      // If its coreNode
            try {
                CoreNode node = cds.getNode((Long)dataEntry.getId());
                if (node instanceof CoreHWDevice) {
                    CoreHWDevice device = (CoreHWDevice) node;

                    List<DataEntry> entries = new ArrayList<DataEntry>();
                    List children = device.getEquipment(false);
                    if (children.size() > 0) {
                        Iterator it = children.iterator();
                        while(it.hasNext()) {
                            CoreEquipmentNode coreEquipmentNode = (CoreEquipmentNode) it.next();
                            // Any equipment that is not CMnet is cast to BACnet equipment.
                            if (coreEquipmentNode instanceof CoreCMnetEquipmentNode )
                                entries.add(new CmnetDeviceDataEntry((CoreCMnetEquipmentNode) coreEquipmentNode, this));
                            else
                                entries.add(new BacnetDeviceDataEntry((CoreBACnetEquipmentNode) coreEquipmentNode, this));
                        }
                    }
                    return entries;

                }
            } catch (CoreNotFoundException nde) {
            }

        }
        // Collections.EMPTY_LIST is immutable, so callers must not add to the result.
        return java.util.Collections.EMPTY_LIST;
    }

    public List getChildren(DataEntry parent) {
        return getFilteredChildren(parent, null, false);
    }

    /**
     * The justone flag makes the search stop at the first match.
     */
    public boolean hasFilteredChildren(DataEntry dataEntry, Predicate predicate) {
        return getFilteredChildren(dataEntry, predicate, true).size() > 0;
    }


    public List getFilteredChildren(DataEntry dataEntry, Predicate predicate) {
        return getFilteredChildren(dataEntry, predicate, false);
    }

    /**
     * A null parent starts at trees/network. Each child node becomes an entry: transparent ones
     * are recursed into with the same predicate, so their visible descendants land in this list,
     * and visible ones are kept if the predicate matches. Example: a plain folder under
     * trees/network holding two networks yields those two network entries, not the folder.
     */
    protected List getFilteredChildren(final DataEntry dataEntry, Predicate predicate, boolean justone) {
        final List children = new ArrayList();

        // Children that can't be turned into DataEntries because of CJ exceptions in the CoreNode tree are skipped,
        // so the returned list may be incomplete.
        CoreNode enclosingNode = null;
        if(dataEntry == null) // the DataEntry hierarchy begins at trees/network in the core node tree
            enclosingNode = cds.getRoot().getExpectedChild("trees").getExpectedChild("network");
        else {
            //if virtual then it is a device and devices have no children to show
            if (dataEntry.isVirtual() && dataEntry instanceof DeviceDataEntry) return children;
            enclosingNode = getCoreNode(dataEntry);
        }

        Iterator iRunner = ((enclosingNode.getSortedChildren()).iterator());
        while (iRunner.hasNext()) {
            try {
                // A null predicate means accept everything.
                if (predicate == null) predicate = TruePredicate.INSTANCE;

                final CoreNode child = (CoreNode)iRunner.next();
                DataEntry entry = createEntry(child);
                if (isTransparent(entry)){
                    // justone is passed down, so the recursion also stops early.
                    children.addAll(getFilteredChildren(entry, predicate, justone));
                }
                else {
                    if(predicate.evaluate(entry)) {
                        children.add(entry);
                    }
                }
                // Also fires after a recursive call has added descendants, so one match anywhere
                // below ends the scan.
                if (justone && !children.isEmpty())  return children;
            } catch (CJException e) {
               // skip children that can't be turned into entries
            }
         }
        return children;
    }


    /**
     * Checks the entry against TRANSPARENCY_FILTER.
     */
    protected boolean isTransparent(DataEntry candidate) {
        return ( TRANSPARENCY_FILTER != null && TRANSPARENCY_FILTER.evaluate(candidate));
    }

    /**
     * A virtual entry takes the parent of its device entry. The climb ends with null at a node
     * that has no parent or has node type 5; transparent parents are skipped by recursion.
     */
    public DataEntry getParent(DataEntry dataEntry) {
        if(dataEntry.isVirtual()) return getParent(dataEntry.getVirtualEntry());

        try {
            final CoreNode node = getCoreNode(dataEntry);
            if ( node.getParent() == null || node.getNodeType()==5) return null;
                DataEntry parentEntry = createEntry(node.getParent());
                if (isTransparent(parentEntry)) parentEntry = getParent(parentEntry);
                return parentEntry;
        } catch (CJException e) {
            // Wrapped as unchecked because this method declares no checked exception.
            throw new CJRuntimeException("Could not get parent for " + dataEntry.getPath() + ": " + e.getMessage());
        }

    }

    /**
     * Refused outright if NetworkStatus reports any busy descendant. For a virtual entry whose
     * device shows more than one child, only this entry's node is deleted. Otherwise, where
     * DeleteControlDevice is supported, the device entry itself is deleted instead.
     */
    public void delete(DataEntry dataEntry) throws DataEntryDeleteException {
         if(new NetworkStatus().isDescendantBusy(getCoreNode(dataEntry))) throw new DataEntryDeleteException("Node_has_busy_descendents_cant_delete", new String[]{dataEntry.getPath()});
        try {
            if (dataEntry.isVirtual()){
                final List<DataEntry> children = getChildren(dataEntry.getVirtualEntry());
                // Example: a device with two equipment children keeps the device and loses only
                // this equipment node.
                if (children.size() > 1){  // multiple equip children of the point nodes
                    CoreNode node = getCoreNode(dataEntry);
                    cleanDelete.delete(node);
                    return;
                }
                if (Feature.DeleteControlDevice.isSupported()){
                    dataEntry = dataEntry.getVirtualEntry();    // just delete the parent device
                }
            }
            CoreNode node = getCoreNode(dataEntry);
            cleanDelete.delete(node);

        } catch (CJException e) {
              // Every core failure is reported with the same message key and the entry path.
              throw new DataEntryDeleteException("Failed_to_delete_node", new String[]{dataEntry.getPath()});
        }
    }


    /**
     * Begins an audit transaction on the node's session and installs it there, then turns that
     * session's audit flag off.
     */
    private void startAudit(CoreNode node, String summary) {
        AuditLog log = AuditLog.beginTransaction(node.getSession().getOperator(), node, summary);
        node.getSession().setAuditLog(log);
        node.getSession().setAuditEnabled(false);
    }

    /**
     * Details are dropped when no audit log is installed on the session.
     */
    private void addAuditDetail(String detail) {
        if (cds.getAuditLog() != null) cds.getAuditLog().addDetail(detail);
    }

    /**
     * Opens a Configuring System audit on trees/geographic, clones
     * /defs/master/bacnet/new_equipment under it and sets its definition to temporary_definition.
     * The clone is returned as a plain CoreDataEntry.
     */
    public DataEntry add(DataEntry parent, Object clientData) throws DataEntryAddException{
        // creates a new BACnet equipment under the geographic tree
        CoreNode geoNode = cds.getRoot().getExpectedChild("trees").getExpectedChild("geographic");
        startAudit(geoNode, "Configuring System");  // set up the audit so user can tell what happened afterwards in logs

        CoreBACnetEquipmentNode equip = null;
        equip = (CoreBACnetEquipmentNode)CloneNodeHelper.createChildByClone(geoNode, "/defs/master/bacnet/new_equipment", true);
        try {
            equip.setDefinition("temporary_definition");
        }
        catch (CJException ex) {
            //ignore
        }

        return new CoreDataEntry(equip, null);
    }

    /**
     * Per-entry watches are not set up here; the listener gets changes through the global watch
     * made in reset.
     */
    public void register(Object owner, DataEntry dataEntry, Set attributes, boolean watchDescendents) {
            // DO Nothing
    }

    public boolean registered(Object owner, Object entryId) {
        // False whenever there is no watch context, as with a wrapped session.
        return notifier != null && notifier.isWatched(owner, (Long)entryId);
    }

    public void unregister(Object owner, Object entryId) {
        if (notifier != null) notifier.removeWatch( owner, (Long) entryId);
    }

    public void unregisterAll() {
        if (notifier != null) notifier.removeAllWatches();
    }
    
    /**
     * Null when the layer has no browser session.
     */
    protected DeviceDiscoveryCacheManager getDiscoveryCacheManager(){
        if (wbs!=null)
           return wbs.getDiscoveryCacheManager();
        else
           return null;
      }

    /**
     * The session is closed only if owned; the watch context is closed whenever present.
     */
    public void close() {
        if(closeSession && (cds != null)) cds.close();
        if(notifier != null) notifier.close();
    }
}
