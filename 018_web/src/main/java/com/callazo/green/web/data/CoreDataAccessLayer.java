/*
 * Adapts a core data session to the web tier's DataAccessLayer interface. It resolves paths and
 * ids into DataEntry wrappers, lists filtered children, and resolves parents and virtual
 * references. It also adds and deletes nodes with audit logging. Every node handed out is wrapped
 * by createCoreDataEntry, which picks the wrapper subtype, while point-set entries stand in for
 * their real parent. Change watches go through the ChangeWatchContext bound to the current
 * session, and delete may queue change notifications that commit publishes only after the session
 * commits. Access checks use an AccessibilityMapper when one is present and otherwise fall back to
 * the node's own view privilege.
 */
package com.callazo.green.web.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.ccn.CcnDiscoveryException;
import com.callazo.green.core.ccn.CcnException;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.ccn.SetupPageContext;
import com.callazo.green.core.ccn.SetupTreeHelper;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.Change;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeSetWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.ChangeWatcher;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.sched.ScheduleGroupAuditor;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.web.AccessibilityMapper;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryDataAccessLayer;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.TruePredicate;

public class CoreDataAccessLayer implements DataAccessLayer
{
    /**
     * Used to log child-wrapping failures in getFilteredChildren (only when verbose), invalid add
     * types, and reset failures.
     */
    private static final CJTrace trace = new CJTrace(CoreDataAccessLayer.class);

    /**
     * Replaced by reset and closed by close; every query, add and delete goes through whichever
     * session is current.
     */
    CoreDataSession session;
    /**
     * Watch context bound to the current session; reset closes it and binds a new one to the
     * replacement session.
     */
    ChangeWatchContext notifier;
    /**
     * Passed to every addWatch call; it stays null until setWatcher is called, so register should
     * follow setWatcher.
     */
    ChangeWatcher watcher;
    /**
     * When null, access and privilege checks fall back to the node's own hasViewPriv.
     */
    AccessibilityMapper mapper;
    /**
     * Set true only by setOperator, once this layer has built its own mapper; a mapper taken from
     * the PlatformUserSession leaves it false and is never closed here.
     */
    boolean closeMapper = false;

    /**
     * Binds the watch context to the given session and borrows the user session's mapper only when
     * the user session is a PlatformUserSession; otherwise the mapper stays null.
     */
    public CoreDataAccessLayer(CoreDataSession session)
    {
        this.session = session;
        notifier = ChangeWatchContext.getWatchContext(this.session);
        if(session.getUserSession() instanceof PlatformUserSession)
            mapper = ((PlatformUserSession)session.getUserSession()).getAccessibilityMapper();
    }

    /**
     * Replaces the mapper with one scoped to the given operator, closing the previous mapper only
     * if this layer created it; the accessible trees are loaded before closeMapper is set so later
     * checks see them.
     */
    public void setOperator(Operator operator) throws CJException 
    {
    	if(closeMapper && mapper != null)
    		mapper.close();
    	mapper = new AccessibilityMapper(session.getUserSession(), operator);
    	mapper.loadAccessibleTrees();
    	closeMapper = true;
    }

    public CoreDataAccessLayer(UserSession userSession) throws CJException
    {
        // Opens a fresh core data session for the user and delegates to the session constructor,
        // so this layer owns and closes that session.
        this(CoreDataSession.open(userSession, 13));
    }


    /**
     * Point-set entries have no node of their own, so their watch is placed on the true parent's
     * id; any other entry must have a Long id or the cast throws.
     */
    public void register(Object key, DataEntry entry, Set attributes, boolean structural)
    {
        if (entry instanceof PointSetDataEntry)
            notifier.addWatch(key, (Long) ((PointSetDataEntry) entry).getTrueParent().getId(), attributes, watcher, structural);
        else
            notifier.addWatch(key, (Long) entry.getId(), attributes, watcher, structural);
    }

    /**
     * Mirrors register: a point-set entry passed as the id is unwatched through its true parent,
     * and any other id must be a Long.
     */
    public void unregister(Object key, Object entryId)
    {
        if (entryId instanceof PointSetDataEntry)
            notifier.removeWatch(key, (Long) ((PointSetDataEntry) entryId).getTrueParent().getId());
        else
            notifier.removeWatch(key, (Long) entryId);
    }

    public void unregisterAll()
    {
        notifier.removeAllWatches();
    }

    /**
     * Non-point-set ids must be Long; the answer comes from the watch context bound to the current
     * session.
     */
    public boolean registered(Object key, Object entryId)
    {
        //if it is a point set just say it is already added to prevent repeated additions
        if (entryId instanceof PointSetDataEntry)
            return true;

        return notifier.isWatched(key, (Long) entryId);
    }

    /**
     * A ChangeSetWatcher is additionally registered for change-set callbacks; the plain watcher
     * field only affects register calls made afterwards.
     */
    public void setWatcher(ChangeWatcher watcher)
    {
        this.watcher = watcher;
        if (watcher instanceof ChangeSetWatcher)
            notifier.addChangeSetWatcher((ChangeSetWatcher) watcher);
    }

    /**
     * Paths starting with "-pointset" are answered by PointSetDataEntry without touching the
     * session; everything else is evaluated from the session root, and an expression failure
     * becomes DataEntryNotFoundException with the cause attached.
     */
    public DataEntry queryByPath(String path) throws DataEntryNotFoundException
    {
        // First check for a Point Set request.
        if (path.startsWith("-pointset"))
            return PointSetDataEntry.getSimulatedEntry(path, this);

        //---------- this spot is when the path is not based on any other entry (no path to start from)
        try
        {
            CoreNode node = session.getRoot().evalToNode(path);
            return createCoreDataEntry(node);
        }
        catch (CoreExpressionException e)
        {
            throw new DataEntryNotFoundException("Failed to queryByPath", e);
        }
    }

    public DataEntry queryByRelativePath(DataEntry entry, String path) throws DataEntryNotFoundException
    {
        // First check for a Point Set request.
        if (path.startsWith("-pointset"))
            return PointSetDataEntry.getSimulatedEntry(path, this);

        //---------- this spot is when the path is based on previous entry (so path starts from parent or child)
        if (entry instanceof CoreDataEntry)
        {
            CoreDataEntry real = (CoreDataEntry) entry;
            CoreNode evalFrom = real.getCoreNode();

            // The "~prime" and "~color" paths are rejected before evaluation unless the starting
            // node is in category 8192, so they fail on any node outside that category.
            if ("~prime".equals(path) && !evalFrom.isInCategory(8192))
                throw new DataEntryNotFoundException("When using a CoreDataAccessLayer ~prime only works when actually ON an equipment, not for the points below it");
            
            if ("~color".equals(path) && !evalFrom.isInCategory(8192))
                throw new DataEntryNotFoundException("When using a CoreDataAccessLayer ~color only works when actually ON an equipment, not for the points below it");
            try
            {
                return createCoreDataEntry(evalFrom.evalToNode(path));
            }
            catch (CoreExpressionException e)
            {
                throw new DataEntryNotFoundException("Failed to queryByRelativePath", e);
            }
        }
        else
            throw new DataEntryNotFoundException("Failed to queryByRelativePath");
    }

    /**
     * Point-set entries act as their own ids, so one is returned as given; any other id is looked
     * up as a Long node id.
     */
    public DataEntry queryById(Object id) throws DataEntryNotFoundException
    {
        // First check for a Point Set request.
        if (id instanceof PointSetDataEntry)
            return (PointSetDataEntry) id;

        try
        {
            CoreNode node = session.getNode((Long) id);
            return createCoreDataEntry(node);
        }
        catch (CoreNotFoundException e)
        {
            throw new DataEntryNotFoundException(e.getMessage());
        }
        catch (ClassCastException e)
        {
            // A non-Long id lands here; for example the String "42" yields "Invalid class class
            // java.lang.String for a CoreDataEntry id 42".
            throw new DataEntryNotFoundException("Invalid class " + id.getClass() + " for a CoreDataEntry id " + id);
        }
    }

    /**
     * Non-core entries get an empty list. Node type 603 yields CCN tables, type 39 inside tree 4
     * yields a schedule group, and every other node is checked for counterparts in trees 1, 2, 4
     * and 8; helper failures are swallowed, so the list may be partial.
     */
    public List<DataEntry> getVirtualReferences(DataEntry node)
    {
        List virtuals = new ArrayList();

        if (node instanceof CoreDataEntry)
        {
            CoreNode coreNode = ((CoreDataEntry) node).getCoreNode();
            if (coreNode.getNodeType() == 603)
                addVirtualCCNTablesToList(virtuals, coreNode);
            else if (coreNode.getNodeType() == 39 && coreNode.isInTree(4))
                addVirtualScheduleGroupToList(virtuals, coreNode);
            else
            {
                // Each tree is tried separately, so a missing counterpart in one tree does not
                // stop the others.
                addVirtualToList(virtuals, coreNode, 1);
                addVirtualToList(virtuals, coreNode, 2);
                addVirtualToList(virtuals, coreNode, 4);
                addVirtualToList(virtuals, coreNode, 8);
            }
        }

        return virtuals;
    }

    /**
     * Starts from the node's device and, for each child of type 71, takes its counterpart in tree
     * 1 and wraps that counterpart's child of type 73; a CJException ends the loop but keeps
     * entries already added.
     */
    protected void addVirtualCCNTablesToList(List virtuals, CoreNode node)
    {
        try
        {
            List equipmentWithTables = node.findMyDevice().getChildrenByType((short) 71);
            for (Object anEquipmentWithTables : equipmentWithTables)
            {
                CoreNode equNode = ((CoreNode) anEquipmentWithTables).findInTree(1);
                CoreNode tableNode = equNode.getChildByType((short) 73);
                virtuals.add(createCoreDataEntry(tableNode));
            }
        }
        catch (CJException ignored)
        {
        }
    }

    /**
     * Adds the virtual schedule group node found under this node's geographic location.
     */
    protected void addVirtualScheduleGroupToList(List virtuals, CoreNode node)
    {
        try
        {
            // "$geo" is evaluated from this node, and its child of type 620 is the entry added; a
            // failure at any step adds nothing.
            CoreNode virtualSchedule = node.evalToNode("$geo").getChildByType((short) 620);
            virtuals.add(createCoreDataEntry(virtualSchedule));
        }
        catch (CJException ignored)
        {
        }
    }

    /**
     * Adds the node's counterpart in the given tree, but only if that counterpart is a link node.
     */
    protected void addVirtualToList(List virtuals, CoreNode node, int treeType)
    {
        try
        {
            // findInTree fails with CJException when no counterpart exists, which adds nothing; a
            // found counterpart is added only if it is in category 268435456.
            CoreNode virtNode = node.findInTree(treeType);
            if (virtNode.isInCategory(268435456))
                virtuals.add(createCoreDataEntry(virtNode));
        }
        catch (CJException ignored)
        {
        }
    }

    /**
     * Virtual entries are resolved through their virtual entry recursively, point sets through
     * their true parent, and core entries through the node's parent; null is returned at the top.
     */
    public DataEntry getParent(DataEntry child)
    {
        //if it is a virtual object it should have a parent anyway
        if (child.isVirtual())
            return getParent(child.getVirtualEntry());

        if (child instanceof PointSetDataEntry)
            return ((PointSetDataEntry) child).getTrueParent();

        if (child instanceof CoreDataEntry)
        {
            try
            {
                CoreDataEntry coreChild = (CoreDataEntry) child;
                CoreNode node = coreChild.getCoreNode();

                //if there is no parent or the node itself is the root we return null
                if (node.getParent() == null || node.getNodeType() == 5)
                    return null;
                else
                {
                    CoreDataEntry entry = createCoreDataEntry(node.getParent());
                    // When the real parent exposes simulated point-set children, the child is
                    // reported under the simulated parent instead, matching what
                    // getFilteredChildren returns for that parent.
                    if (PointSetDataEntry.hasSimulatedChildren(entry))
                        return PointSetDataEntry.getSimulatedParent(createCoreDataEntry(node), entry);

                    return entry;
                }
            }
            catch (DataEntryNotFoundException e)
            {
                // The method declares no checked exception, so wrapping failures surface as
                // CJRuntimeException.
                throw new CJRuntimeException("Could not get parent for " + child.getPath() + ": " + e.getMessage());
            }
        }
        else
            throw new CJRuntimeException("Child " + child.getPath() + " is a " + child.getClass() + " it should be a CoreDataEntry");
    }

    //---------------------------Get the collection of children for this node -------------------
    public List getChildren(DataEntry parent)
    {
        // TruePredicate applies no filtering and no access check; callers wanting access checks
        // pass a filter from bindFilter.
        return getFilteredChildren(parent, TruePredicate.INSTANCE);
    }

    /**
     * Passing bailOnFirstChild stops at the first match, so at most one entry is built before
     * answering.
     */
    public boolean hasFilteredChildren(DataEntry parent, Predicate filter)
    {
        return getFilteredChildren(parent, filter, true).size() > 0;
    }

    public List getFilteredChildren(DataEntry parent, Predicate filter)
    {
        return getFilteredChildren(parent, filter, false);
    }

    /**
     * Delegates to the node-level check, including its geographic-root exception.
     */
    public boolean isAccessible(CoreDataEntry entry)
    {
        return isAccessible(entry.getCoreNode());
    }

    /**
     * Uses the mapper's privilege check when present and hasViewPriv otherwise; unlike
     * isAccessible it has no geographic-root exception.
     */
    public boolean isPrivileged(CoreDataEntry entry)
    {
        if(mapper == null)
            return entry.getCoreNode().hasViewPriv();
        else
            return mapper.isNodePrivileged(entry.getCoreNode());
    }

    /**
     * Steps in order: a null parent yields only the root, a parent with simulated children returns
     * those, then a core parent's sorted children or a point set's true children are wrapped and
     * filtered. Other entry types get an empty list.
     */
    protected List getFilteredChildren(DataEntry parent, Predicate filter, boolean bailOnFirstChild)
    {
        List children = new ArrayList(); //to be returned with the valid children 
        List coreChildren = null; //the collection to start looking from

		//--------------------OK, we are actually looking for the children now...
        if (parent == null) //when parent is null we return the root node
		{
			try
			{
				// If the root cannot be wrapped, the returned list is simply empty.
				children.add(createCoreDataEntry(session.getRoot()));
			}
			catch (DataEntryNotFoundException e)
			{
				//it was the root node. what can we do?
			}
			return children;
		} 


        //---------------First I check for the Point Set simulated children

        // Check for simulated children.
        if (PointSetDataEntry.hasSimulatedChildren(parent))
            return PointSetDataEntry.getSimulatedChildren(parent, bailOnFirstChild);

        //---------------Now if we are dealing with a real data entry
        //--------------- I check the real children .. no access privs for now

        //get all the children
        if (parent instanceof CoreDataEntry)
        {
            CoreDataEntry coreParent = (CoreDataEntry) parent;
            coreChildren = coreParent.getCoreNode().getSortedChildren();
        }
        else if (parent instanceof PointSetDataEntry)
        {
            PointSetDataEntry pointSet = (PointSetDataEntry) parent;
            coreChildren = pointSet.getTrueChildren();
        }

        //iterate over the children and include only the ones passing the filter
        if (coreChildren != null)
        {
            for (Object coreChild : coreChildren)
            {
                try
                {
                    CoreNode childNode = (CoreNode) coreChild;

                    DataEntry entry = createCoreDataEntry(childNode);
                    // The filter sees the wrapped entry, so wrapper type decides what
                    // bindFilter-style filters accept.
                    if (filter.evaluate(entry))
                    {
                        children.add(entry);
                        // With bailing on, the returned list holds exactly the first matching
                        // child.
                        if (bailOnFirstChild)
                            return children;                        
                    }
                }
                catch (CJException e)
                {
                    // A child whose wrapping fails, such as a link with no target, is skipped; the
                    // error is logged only in verbose tracing.
                    if (trace.verbose)
                        trace.error(e.getMessage(), e);
                }
            }
        }
        return children;
    }

    /**
     * Access comes from the mapper or hasViewPriv. A denied node of type 5 named "geographic" that
     * has a "schedulegroups" child is still allowed when it has function privilege 4; for example,
     * such a node without view privilege but with privilege 4 returns true.
     */
    @SuppressWarnings({"SimplifiableIfStatement"})
    protected boolean isAccessible(CoreNode node)
    {
        boolean accessable = false;
    	if(mapper == null)
    		accessable = node.hasViewPriv();
    	else
    		accessable = mapper.isNodeAccessible(node);
        if(accessable)
            return true;

        // If we can't see the node by default, can we see it anyway?
        if(node.getNodeType() == 5 && node.getReferenceName().equals("geographic"))
        {
            if(node.hasChild("schedulegroups")) // Check to see if this location represents a "geographic root"
            {
                // At this point, we found the geographic root.
                // We only have access if the node has the schedule group functions privilege
                return node.hasFuncPriv(4);
            }
        }

        // Can't see it.  So now you don't.
        return false;
    }

    //====================== FILE PRIVATE OR PROTECTED ===========================================
    protected CoreDataEntry createCoreDataEntry(CoreNode node) throws DataEntryNotFoundException
    {
        // create the link node first
        if (node.isInCategory(268435456))
        {
            // Category 268435456 is tested before category 64 and node types 342 to 345, so a node
            // matching several gets the linked wrapper; the node's own plain entry is built first
            // and passed alongside the entry for its TARGET attribute.
            CoreDataEntry entry = new CoreDataEntry(node, this);
            try
            {
                return new CoreLinkedNodeDataEntry(node.getCoreNodeAttribute(CoreNodeConstants.TARGET), this, entry);
            }
            catch (CoreNotFoundException e)
            {
                // A missing target makes the whole node unwrappable, so callers such as
                // getFilteredChildren skip it.
                throw new DataEntryNotFoundException("Could not find the target of a CoreLinkedNodeDataEntry", e);
            }
        }
        else if (node.isInCategory(64))
            return new CoreMicroblockDataEntry(node, this);
        else if ( node.getNodeType() == 342  ||
                  node.getNodeType() == 343  ||
                  node.getNodeType() == 344  ||
                  node.getNodeType() == 345
                )
            return new CmnetTrendDataEntry(node, this);
        else
            return new CoreDataEntry(node, this);
    }

    // return the attribute for the given constant.. note it may or may not exist, you need to check
    public DataAttribute getAttributeConstant(String id)
    {
        // A new attribute object is built on every call from the given id.
        return CoreDataAttribute.create(id);
    }

    // repackage the filter so that it only returns true for core data entries that we can access, or for point sets
    public Predicate bindFilter(final Predicate filter)
    {
        return new Predicate()
        {
            // Core entries must pass the caller's filter and then the access check; because of
            // short-circuit evaluation, access is checked only for entries the filter accepts.
            // Point sets pass without consulting the filter, and any other object is rejected.
            public boolean evaluate(Object o)
            {
                if (o instanceof CoreDataEntry)
                {
                    CoreNode node = ((CoreDataEntry) o).getCoreNode();
                    return (filter.evaluate(o) && isAccessible(node));
                }
                else if (o instanceof PointSetDataEntry)
                    return true;
                else
                    return false;
            }
        };
    }

    /**
     * The owned mapper is closed only while a session exists; the notifier is closed independently
     * of the session check.
     */
    public void close()
    {
        if (session != null)
        {
        	if(closeMapper && mapper != null)
        		mapper.close();
        	session.close();
        }
        if (notifier != null)
            notifier.close();
    }
    
    /**
     * Queued by addScheduleGroupDeleteNotifications and published, then emptied, by commit.
     */
    List changeNotifications = new ArrayList();

    /**
     * Works on the core node, switching to the target node for a virtual entry. Discovered nodes
     * are deleted directly; everything else is dispatched on node type. DataEntryDeleteException
     * passes through, and other CJException becomes "Failed_to_delete_node" with the entry path.
     */
    public void delete(DataEntry entry) throws DataEntryDeleteException
    {
        try
        {
            CoreNode nodeToDelete = ((CoreDataEntry)entry).getCoreNode();

            // Have to see if we are deleting a virtual link, in which case 
            // we actually want to delete its target
            if(entry.isVirtual())
                nodeToDelete = ((CoreDataEntry)entry.getVirtualEntry()).getCoreNode();

            // The early return skips the parent re-sort and the downloadable-change flag.
            if (nodeToDelete.isDiscovered())
            {
                nodeToDelete.delete();
                return;
            }

            // Note as each case warrents, we may reset the nodeToDelete, so keep only a pointer to the parent
            CoreNode parent = nodeToDelete.getParent();
            switch(nodeToDelete.getNodeType())
            {
                case 2:
                    // Type 2 continues into the equipment cases with its TARGET node, which is
                    // then cast to CoreEquipmentNode.
                    nodeToDelete = nodeToDelete.getCoreNodeAttribute(CoreNode.TARGET);
                    // Deliberate fall through...
                case 207:
                case 302:
                    CoreEquipmentNode eqNode = (CoreEquipmentNode)nodeToDelete;

                    if (eqNode.isCREquipment())
                        SetupTreeHelper.deleteDevice(eqNode);
                    else
                    {
                        try
                        {
                            // The discovery layer is looked up by the original entry's id, even
                            // when type 2 switched to its target.
                            BacnetDiscoveryDataAccessLayer layer = new BacnetDiscoveryDataAccessLayer(session);
                            DataEntry deleteMe = layer.queryById(entry.getId());

                            layer.delete(deleteMe);
                        }
                        catch (DataEntryNotFoundException ignore)
                        {
                            // Not known to discovery, so delete the node directly
                            startAudit(nodeToDelete.getParent(), "Configuring System");
                            // Fallback path: the audit is rooted at the equipment's parent and the
                            // node is deleted directly.
                            addAuditDetail("Deleting " + nodeToDelete.getDisplayPath());

                            nodeToDelete.delete();
                        }
                    }

                    break;
                case 9:
                    //  delete ccn equipment / microblocks under it 1st, then hw device itself.
                    if (Feature.OpenDiscovery.isSupported() || Feature.CcnProtocol.isSupported())
                    {
                        // Children of type 9 and category-8192 children are each deleted through
                        // this same method, with their own audit and re-sort, before the device
                        // itself; this only runs when one of the two features is supported.
                        for (CoreNode node : nodeToDelete.getChildrenByType((short) 9))
                            delete(createCoreDataEntry(node));
                        for (CoreNode node : nodeToDelete.getChildrenByCategory(8192))
                            delete(createCoreDataEntry(node));
                    }
                    
                    startAudit(nodeToDelete.getParent(), "Configuring System");
                    addAuditDetail("Deleting " + nodeToDelete.getDisplayPath());
                    nodeToDelete.delete();
                    break;

                case 202:
                case 204:
                case 233:
                case 300:
                case 301:
                case 305:
                    // These are deleted through the discovery layer.
                    try
                    {
                        // Deletion is delegated entirely to the discovery layer; if it does not
                        // know the id, nothing is deleted but the parent is still re-sorted.
                        BacnetDiscoveryDataAccessLayer layer = new BacnetDiscoveryDataAccessLayer(session);
                        DataEntry deleteMe = layer.queryById(entry.getId());

                        layer.delete(deleteMe);
                    }
                    catch (DataEntryNotFoundException ignore)
                    {
                        // If you can't find it, you can't delete it
                    }

                    break;
                case 31:
                    // Members are gathered before the delete, and the audit detail is appended
                    // afterwards. createSchedGroupAuditor requires the user session to be a
                    // PlatformUserSession.
                    addScheduleGroupDeleteNotifications(nodeToDelete);
                    nodeToDelete.delete();
                    new ScheduleGroupAuditor(createSchedGroupAuditor(((PlatformUserSession)session.getUserSession()).getCurrentLocation()))
                            .appendDeleteDetail(nodeToDelete);
                    break;
                case 75:
                    // Add notifications for the members of each group in the folder
                    for(CoreNode notifyMe : nodeToDelete.getChildrenByType((short) 31))
                        addScheduleGroupDeleteNotifications(notifyMe);
                    nodeToDelete.delete();
                    new ScheduleGroupAuditor(createSchedGroupAuditor(((PlatformUserSession)session.getUserSession()).getCurrentLocation()))
                            .appendDeleteDetail(nodeToDelete);
                    break;
                case 105:
                    // Only sites that have been scanned can be deleted
                    if (nodeToDelete.hasAttribute(CoreNode.LAST_SCAN))
                    {
                        startAudit(nodeToDelete.getParent(), "Edited Discovered Networks Site");
                        addAuditDetail("Deleted Site " + nodeToDelete.getDisplayName() + " (" + nodeToDelete.getReferenceName() + ") ");
                        nodeToDelete.delete();
                    }
                    else
                        throw new DataEntryDeleteException("Failed_to_delete_node_not_deletable", new String[]{nodeToDelete.getDisplayPath()});
                    break;

                // Everything else is not deletable.
                default:
                    // Any node type not listed above cannot be deleted; the message key carries
                    // the node's display path.
                    throw new DataEntryDeleteException("Failed_to_delete_node_not_deletable", new String[]{nodeToDelete.getDisplayPath()});
            }

            // Re-sort the parent's children after the delete
             NodeTypeSort.sortMyChildren(parent);

            // Browser sessions are flagged as having a downloadable change after every
            // non-discovered delete that reaches this point.
            if(session.getUserSession() instanceof WebBrowserSession)
                ((WebBrowserSession)session.getUserSession()).setDownloadableChange(true);
        }
        catch (DataEntryDeleteException e)
        {
            // Rethrown as is so the caller keeps the specific message key rather than the generic
            // one below.
            throw e;
        }
        catch (CJException e)
        {
            throw new DataEntryDeleteException("Failed_to_delete_node", new String[]{entry.getPath()});
        }
    }

    /**
     * Queues one HAS_GROUP_REFERENCE change per current group member; they are published only when
     * commit is called.
     */
    public void addScheduleGroupDeleteNotifications(CoreNode group)
    {
        List<CoreNode> members = (new ScheduleGroupBase(group.getSession())).getMembers(group);
        for(CoreNode member : members)
            changeNotifications.add(new Change(member.getDbidObject(), ChangeProperty.HAS_GROUP_REFERENCE));
    }

    /**
     * Reuses an existing session audit log, in which case node and summary are ignored; for
     * example, a site deletion after an equipment deletion in the same session is logged under
     * "Configuring System". Auditing is always enabled.
     */
    private AuditLog startAudit(CoreNode node, String summary)
    {
        AuditLog auditlog = session.getAuditLog();
        if(auditlog == null)
        {
            auditlog = AuditLog.beginTransaction(session.getOperator(), node, summary);
            session.setAuditLog(auditlog);
        }
        session.setAuditEnabled(true);
        return auditlog;
    }

    /**
     * Reuses or begins the session's audit log with a fixed summary, then turns off automatic
     * addition, deletion and change auditing on the session; nothing in this class turns them back
     * on.
     */
    private AuditLog createSchedGroupAuditor(CoreNode node)
    {
        AuditLog auditLog = session.getAuditLog();
        if(auditLog == null)
        {
            auditLog = AuditLog.beginTransaction(session.getOperator(), node, "Edited Schedule Groups");
            session.setAuditLog(auditLog);
        }
        session.setAuditEnabled(true);
        session.setAuditNodeAdditions(false);
        session.setAuditNodeDeletions(false);
        session.setAuditNodeChanges(false);
        return auditLog;
    }

    /**
     * Details are silently dropped when no audit log exists, which is why callers call startAudit
     * first.
     */
    private void addAuditDetail(String auditDetails)
    {
        if(session.getAuditLog() != null)
            session.getAuditLog().addDetail(auditDetails);
    }


    /**
     * The type is matched by string equality, and the parent must be a CoreDataEntry. An unknown
     * type throws CJException, which becomes "Failed_to_add_node"; for example, "folder" under
     * parent path P yields arguments {"folder", P}.
     */
    public DataEntry add(DataEntry parent, Object type) throws DataEntryAddException
    {
        try
        {
            CoreNode parentNode = ((CoreDataEntry)parent).getCoreNode();

            CoreNode node = null;
            // These types are for adding areas and schedule groups
            if(type.equals("area"))
            {
            	// The audit starts after the clone exists so the detail can include the new node's
            	// display and reference names.
            	node = CloneNodeHelper.createChildByClone(parentNode, "/defs/core/new_area", "area", true);
            	startAudit(parentNode, "Configuring System");
            	addAuditDetail("Adding " + node.getDisplayName() + " (" + node.getReferenceName() + ")");
            }
            else if (type.equals("group"))
            {
                try
                {
                    node = (new ScheduleGroupBase(parentNode.getSession())).addGroup(parentNode, "schedulegroup");
                    new ScheduleGroupAuditor(createSchedGroupAuditor(((PlatformUserSession)session.getUserSession()).getCurrentLocation())).appendAddDetail(node);
                }
                catch (CJException e)
                {
                     // Failures while adding a group are reported with this key rather than the
                     // generic add failure.
                     throw new DataEntryAddException("Equ_Node_Cannot_Be_Added");
                }
            }
            else if (type.equals("groupfolder"))
            {
                try
                {
                    node = (new ScheduleGroupBase(parentNode.getSession())).addGroupFolder(parentNode, "schedulegroupfolder");
                    new ScheduleGroupAuditor(createSchedGroupAuditor(((PlatformUserSession)session.getUserSession()).getCurrentLocation())).appendAddDetail(node);
                }
                catch (CJException e)
                {
                     throw new DataEntryAddException("Equ_Node_Cannot_Be_Added");
                }
            }
            else if(type.equals("ccn_equipment"))
            {
                node = addCcnEquipment(parentNode);
                startAudit(parentNode, "Configuring System");
                addAuditDetail("Adding " + node.getDisplayName() + " (" + node.getReferenceName() + ")");
            }
            else if(type.equals("bacnet_equipment"))
            {
                // The audit entry is rooted at the parent node, while the discovery layer creates
                // the equipment itself.
                node = addBacnetEquipment(parent);
                startAudit(parentNode, "Configuring System");
                addAuditDetail("Adding " + node.getDisplayName() + " (" + node.getReferenceName() + ")");
            }
            else if(type.equals("test_adding_equipment"))
            {
                // Clones the bacnet equipment template and sets its definition without recording
                // any audit entry.
                node = CloneNodeHelper.createChildByClone(parentNode, "/defs/master/bacnet/new_equipment", true);
                ((CoreEquipmentNode)node).setDefinition("blue_ghost");
            }
            else
            {
                // The error is traced only when tracing is on, but the exception is always thrown.
                if(trace.on) trace.error("Invalid node type to preadd from a tree action.");
                throw new CJException("Invalid node type to preadd from a tree action.");
            }

            // The new node gets the same wrapper selection as any queried node.
            return createCoreDataEntry(node);
        }
        catch (DataEntryAddException deae)
        {
            throw deae;
        }
        catch (CJException denfe)
        {
            // Any other CJException, including those from addCcnEquipment, is reported with the
            // type and the parent path.
            throw new DataEntryAddException("Failed_to_add_node", new String[]{(String) type, parent.getPath()});
        }
    }

    /**
     * Creation is delegated to the discovery layer with a null parent; any CJException is reported
     * as equipment not initialized.
     */
    private CoreNode addBacnetEquipment(DataEntry parentNode) throws DataEntryAddException
    {
        try
        {
            BacnetDiscoveryDataAccessLayer layer = new BacnetDiscoveryDataAccessLayer(session);

            return ((CoreDataEntry)layer.add(null, "bacnet_equipment")).getCoreNode();
        } catch (CJException e)
        {
            throw new DataEntryAddException("Equ_Node_Cannot_Be_Added_Not_Initialized");
        }
    }

    /**
     * Checks run in order: a CCN gateway must exist, the device must accept new equipment, and the
     * equipment builder must be ready; only then is generic equipment created. Each failure is a
     * CJException, which add reports as "Failed_to_add_node".
     */
    private CoreNode addCcnEquipment(CoreNode parentNode) throws CJException
    {

        CoreHWDevice integrator = null;
        try
        {
            integrator = CcnGatewaySettings.findCcnGatewayInBNet(parentNode.getSession());
        }
        catch (CJException e)
        {
            throw new CJException("Discover_before_adding_equipment");
        }

        // A null or full integrator ends the add here.
        if (!CoreEquipmentNode.canAddNewEquipmentToDevice(integrator))
            throw new CJException("Equ_Node_Cannot_Be_Added");

        // First see if equipment builder is in a state where we can add.  If we are ok so far,
        // call the Setuptree method to create the node.
        
        boolean isEquipmentBuilderReady = false;
        try
        {
            isEquipmentBuilderReady = SetupPageContext.isEquipmentBuilderReady();
        }
        catch (CcnDiscoveryException e1)
        {
            throw new CJException("Equ_Node_Cannot_Be_Added_Not_Initialized", e1);
        }
        if (!isEquipmentBuilderReady)
        {
            throw new CJException("Equ_Node_Cannot_Be_Added_Not_Initialized");
        }
        
        try
        {
            return SetupTreeHelper.createGenericEquipment(parentNode);
        }
        catch (CcnException e)
        {
            // The creation failure is logged as a product fault before being rethrown with its
            // cause.
            CoreProduct.logFault("Could not create a generic equipment", e);
            throw new CJException("Equ_Node_Cannot_Be_Added_Not_Initialized", e);
        }
    }

    /**
     * The session commits first; queued notifications are then copied and the queue cleared before
     * the broadcast, so the queue is already empty when propertyChanged runs.
     */
    public void commit()
    {
        session.commit();

        List changes = new ArrayList(changeNotifications);
        changeNotifications.clear();

        ChangeWatchContext.propertyChanged(changes);

    }

    /**
     * The new session is opened before the old one is closed, so a failed open leaves the old
     * session and notifier in use, with the error only traced; the mapper is left untouched.
     */
    public void reset()
    {
        try
        {
            UserSession user = session.getUserSession();
            CoreDataSession newSession = CoreDataSession.open(user, 13);
            session.close();
            notifier.close();
            session = newSession;

            // The notifier is rebound to the new session.
            notifier = ChangeWatchContext.getWatchContext(session);
        }
        catch (CoreDatabaseException e)
        {
            trace.error(e.getMessage(), e);
        }
    }
}
