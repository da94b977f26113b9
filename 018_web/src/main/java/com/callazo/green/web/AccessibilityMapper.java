package com.callazo.green.web;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.data.AbstractChangeWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Maps noteworthy tree nodes to user accessibility.
 *
 * Note that the map only guarantees that a node in the map is accessible.  If
 * a node is not in the map, there is no guarantee that the node or any children
 * are not accessible.
 *
 * The map is kept as watches in a ChangeWatchContext; children added to a watched
 * node are mapped as they appear, and deleted nodes are removed from the map.
 */
public class AccessibilityMapper
{
	private static final CJTrace trace = new CJTrace(AccessibilityMapper.class);
	private CoreDataSession cs;
	AccessibilityChangeWatcher changeWatcher;
	ChangeWatchContext notifier;

	/**
	 * Indexed by tree type to build the "/trees/<name>" path that bounds each ancestry lookup;
	 * tree type 2, for example, resolves "/trees/network".
	 */
	private String[] treeNames={"", "geographic", "network", "groups", "config", "cool", "heat", "demand", "geographic"};

	
	////
	////  Data items for diagnostic purposes
	////
	private boolean[] trees={false, false, false, false, false};
	private int nodesVisited=0;

	/**
	 * Opens the data session as the given operator while forwarding every error report and
	 * notification to the parent session, so messages still reach the caller's session.
	 */
	private static class AccessibleUserSession extends UserSession {
		UserSession parent=null;
		
		public AccessibleUserSession(UserSession parent, Operator oper) {
			// The operator comes from the argument; only the UI type is taken from the parent.
			super(oper, parent.getUIType());
			this.parent=parent;
		}

		public void handleUserNotification(ErrorManager manager, ErrorManager.ErrorMessage message) {
			parent.handleUserNotification(manager, message);
		}
		public ErrorManager getErrorManager() { return parent.getErrorManager(); }

		public void logCriticalError(int errornum, String detailText, boolean notifyUser){parent.logCriticalError(errornum, detailText, notifyUser); }
		public void logCriticalError(int errornum, String detailText, boolean notifyUser, Object[] errorArguments){parent.logCriticalError(errornum, detailText, notifyUser, errorArguments); }

		public void logError(int errornum, String detailText, boolean notifyUser){parent.logError(errornum, detailText, notifyUser); }
		public void logError(int errornum, String detailText, boolean notifyUser, Object[] errorArguments){parent.logError(errornum, detailText, notifyUser, errorArguments); }

		public void logInfo(int errornum, String detailText, boolean notifyUser){parent.logInfo(errornum, detailText, notifyUser); }
		public void logInfo(int errornum, String detailText, boolean notifyUser, Object[] errorArguments){parent.logInfo(errornum, detailText, notifyUser, errorArguments); }

		public void notifyUserOfError(int errornum, String detailText){parent.notifyUserOfError(errornum, detailText); }
		public void notifyUserOfError(int errornum, String detailText, Object[] errorArguments){parent.notifyUserOfError(errornum, detailText, errorArguments); }

		public void notifyUser(int errorNumber, String detailText){parent.notifyUser(errorNumber, detailText); }
		public void notifyUser(int errorNumber, String detailText, Object[] errorArguments){parent.notifyUser(errorNumber, detailText, errorArguments); }

	}

	/**
	 * Walks a tree and adds the ancestry of every viewable node to the map.  If a node is accessible,
	 * all parents are accessible.
	 */	
	private class AccessibleWalker extends TreeWalker {

		/**
		 * The category mask picked here limits which children the walk descends into; tree types
		 * outside 1 to 4 get a mask of 0.
		 */
		int treeType; int catMask;
		public int nodesVisited=0;

		private AccessibleWalker(int treeType) {
			this.treeType=treeType;
			
			switch (this.treeType) {
				case 1: // geographic
					catMask=16;
					break;
				case 2: // network
					catMask=32;
					break;
				case 3: // groups
					catMask=2048;
					break;
				case 4: // config
					catMask=16777216;
					break;
				default:
					catMask=0;
					break;
			}
		}

		/**
		 * Maps the ancestry of a viewable node, then walks its children unless the node's category
		 * or type excludes them.
		 */
		protected void process(CoreNode node) {

			try {
				// Resolve ref nodes because our walkChildrenList call uses the referenced children
				if (node.isInCategory(268435456))
					node=node.evalToNode(node.getAttribute(CoreNode.TARGET));

				if (node.hasViewPriv()) {
					// Walks the ancestry list from its last entry backward and stops at the first
					// entry already watched, on the premise that the entries before it were mapped
					// along with it.
					List ancestry = node.getAncestryToNode(node.getSession().getRoot().evalToNode("/trees/" + treeNames[treeType]));
					ListIterator iter=ancestry.listIterator(ancestry.size());
					// stop at the first ancestor that is already mapped
					while (iter.hasPrevious()) {
						if (!addMapping( ((CoreNode) iter.previous()).getDbidObject() )) break;
					}
				}

				// Nodes in these categories, or of node type 32, end the descent, so their
				// children are never mapped by this walk.
				if (!(node.isInCategory(2105344) || node.isInCategory(3145728) || node.getNodeType()==32))
					walkChildrenList( node.getChildrenByCategory(catMask) );
				// Only nodes processed without an exception are counted.
				nodesVisited++;
			} catch (CoreExpressionException e) {
				trace.error(e.getMessage());
				node.getSession().logError(1002, "target invalid for ref node with reference name " + node.getReferenceName(), e);
			} catch (TreeWalkerException e)  {
				trace.error(e.getMessage());
				node.getSession().logError(1002, "cannot walk children of node with reference name " + node.getReferenceName(), e);
			}
		}
	}

	/**
	 * Each mapping is a watch keyed by the dbid, which makes changeWatcher receive child additions
	 * and deletions for it. Returns false when the dbid was already mapped.
	 */
	private boolean addMapping(Long dbid)
	{
		if (notifier.isWatched(dbid, dbid))
			return false;
		
		notifier.addWatch(dbid, dbid, Collections.EMPTY_SET, changeWatcher, true);
		return true;
	}
	
	
	private void removeMapping(Long dbid)
	{
		notifier.removeWatch(dbid, dbid);
	}
	
	
	private boolean hasMapping(Long dbid)
	{
		return notifier.isWatched(dbid, dbid);
	}
	
	/**
	 * opens a core data session so that the mapping of node locations to accessibility
	 * may be reduced to links between cloned CoreNodes from different CoreDataSessions.
	 *
	 * @param session the user session the data session is opened for
	 */
	public AccessibilityMapper(UserSession session) throws CJException {
		this(session, null);
	}
	
	/**
	 * With a null operator the caller's session is used directly; otherwise it is wrapped so the
	 * data session runs as that operator.
	 */
	public AccessibilityMapper(UserSession session, Operator oper) throws CJException {
		try {
            if (oper==null)
                cs=CoreDataSession.open(session, 0);
            else
			    cs=CoreDataSession.open(new AccessibleUserSession(session, oper), 0);
			
			changeWatcher = new AccessibilityChangeWatcher();
			notifier = ChangeWatchContext.getWatchContext(cs);
		}
		catch (CoreDatabaseException e) {
			session.logCriticalError(1004, "could not open core data session to determine accessibility", true);
			// The failure is logged to the caller's session before rethrowing, so no mapper is
			// built.
			throw e;
		}
	}

	/**
	 * maps a tree, including the node root, into the map.
	 *
	 * @param node The branch to be grafted into the mapper.
	 * @param treeType the tree type (1 geographic, 2 network, 3 groups, 4 config)
	 */
	public void loadMapWithTree(CoreNode node, int treeType) {
		try {
			AccessibleWalker walker = new AccessibleWalker(treeType);
			walker.start(node);
			// Records which trees were loaded; nodesVisited holds only the count from the latest
			// walk, not a running total.
			trees[treeType]=true;
			nodesVisited=walker.nodesVisited;
		} catch (TreeWalkerException e) { CoreProduct.logFault("Failed to initialize AccessibilityMapper", e); }
	}


	/**
	 * facility method to run the mapping script on the roots of the
	 * geographic and network trees, in that order.
	 */
	public void loadAccessibleTrees() {
		try {
			// Geographic is loaded before network; if any step throws, the fault is logged and the
			// steps after it are skipped.
			loadMapWithTree(  getRoot().evalToNode("/trees/geographic") , 1);
			loadMapWithTree(  getRoot().evalToNode("/trees/network") , 2);
		} catch (Exception e) { CoreProduct.logFault("Failed to initialize AccessibilityMapper", e); }
	}
	

	/**
	 * remove a dbid from the map when security domains are enabled.
	 *
	 * @param dbidObj the dbid to be removed.
	 */	
	private void removeNodeFromMap(Long dbidObj) {
		if (Operator.securityDomainsEnabled())
			notifier.removeWatch(dbidObj, dbidObj);
	}
	
	public CoreNode getRoot() {
		return cs.getRoot();
	}
	
	/**
	 * trim all inaccessible nodes from the argument
	 *
	 * @param nodes a list of CoreNodes
	 * @return a list of the accessible nodes, taken from the data session of the incoming nodes.
	 */	
	public List getAccessibleNodes(List nodes) {
		// Translates the nodes into the mapper's session, filters them, then translates the
		// survivors back into the caller's session. An empty input returns an empty list.
		List workingNodes=new ArrayList();
		CoreDataSession cs2=null;

		if (nodes.size() > 0)
			cs2=((CoreNode) nodes.get(0)).getSession();

		// if anything is wrong with the returned values, must return nothing to maintain security
		if (getCorrespondingNodes(nodes, cs, workingNodes)==false)
			return new ArrayList();

		if (Operator.securityDomainsEnabled()) {

			// The index advances only when a node is kept, because remove shifts the next node
			// into slot i.
			for (int i=0;i < workingNodes.size() ;) {

				CoreNode node=(CoreNode) workingNodes.get(i);
	
				Long key=node.getDbidObject();
	
				if (hasMapping(key))
					i++;
				else {
					// if lookup failed, we might not have mapped the leaf, but we have
					// mapped the driver or device
					CoreNode accessibleAncestor=findAccessibleAncestor(node);

					if (accessibleAncestor != null && hasMapping(accessibleAncestor.getDbidObject())) i++;
					else workingNodes.remove(i);
				}
				
			}
		} else
				workingNodes=CoreNode.accessibleNodes(workingNodes);

		List returnedNodes=new ArrayList();

		// if anything is wrong with the returned values, must return nothing to maintain security
		if (workingNodes.size() > 0 && cs2 != null && getCorrespondingNodes(workingNodes, cs2, returnedNodes)==false)
			return new ArrayList();

		return returnedNodes;
	}
	
	/**
	 * Network nodes fall back to the CCN gateway for CCN devices, otherwise to their driver;
	 * geographic nodes fall back to their equipment. Other tree types, and any CJException, give
	 * null.
	 */
	private CoreNode findAccessibleAncestor(CoreNode node) {
		CoreNode accessibleAncestor=null;

		try {
			if (
				node.getTreeType() == 2
			) {
				if (node.findMyDevice() instanceof CoreCcnHWDevice)
					accessibleAncestor = CcnGatewaySettings.findCcnGatewayInBNet(cs);
				else
					accessibleAncestor = node.findMyDriver();
			} else { if (node.getTreeType() == 1)
					accessibleAncestor=node.findMyEquipment();
			} // other tree types have no accessible ancestor here
		} catch (CJException e) { accessibleAncestor=null; }

		return accessibleAncestor;
	}
	
	/**
	 * Find the CoreNodes in the destination data session corresponding to nodes sitting in
	 * a different CoreDataSession.  Works as long as the dbid does not change.
	 *
	 * @param nodes a list of CoreNodes from a different CoreDataSession.  the dbid must be the same as a node in the destination CoreDataSession
	 * @param destinationCS the destination data session
	 * @param destinationNodes the list that will be filled
	 * @return true if ALL nodes in the list are found, false otherwise
	 */	
	private boolean getCorrespondingNodes(List nodes, CoreDataSession destinationCS, List destinationNodes) {

		// On failure destinationNodes may already be partly filled; both callers discard it.
		int i;

		for (i=0; i<nodes.size(); i++) {

			try {
				destinationNodes.add( destinationCS.getCorrespondingCoreNode((CoreNode) nodes.get(i)) );
			} catch (CoreNotFoundException e) {
				// security initiative:  if we didn't find one, none of the rest should be found, else we
				// could open back doors if the list has inaccessible nodes followed by accessible ones
				cs.getUserSession().logCriticalError(3000, "accessibility mapping failed", true);
				return false;
			}

		}

		return true;
	}
	
	/**
	 * Starting in the map's datastore, find the corresponding CoreNode and obtains its accessibility.
	 *
	 * @return view privilege of the node's corresponding CoreNode.  If there is no corresponding node, the view privilege of the node itself
	 */	
	public boolean isNodePrivileged(CoreNode node) {

		try {

			// The node's own privilege is used only when no corresponding node exists in the
			// mapper's session.
			return cs.getCorrespondingCoreNode(node).hasViewPriv();

		} catch (CoreNotFoundException e) {
			return node.hasViewPriv();
		}
	}

	public boolean isNodeAccessible(CoreNode node) {

		// security domains are based on geographic (equipment) and network (drivers).
		boolean useMapper = Operator.securityDomainsEnabled();

		// Tree types above 2 are always judged by view privilege, never by the map.
		if (node.getTreeType() > 2)
		{
			useMapper = false;
		}
		else
		{
			try {
	
				if (node.getTreeType() == 2) {
					useMapper = useMapper && node.findMyDriver() == null;
				} else {
					useMapper = useMapper && node.findMyEquipment() == null;
				}
			} catch (CoreNotFoundException e) {}
		}


		if (useMapper) {

			return hasMapping(node.getDbidObject());

		} else {
			return isNodePrivileged(node);
		}
	}
	
	
	private boolean isDbidAccessible(Long dbidObj) {

		if (Operator.securityDomainsEnabled()) {

			// security initiative:  if security domains are enabled, access must be determined by the map
			return hasMapping(dbidObj);

		} else {

			try {

				return cs.getNode(dbidObj).hasViewPriv();

			} catch (CoreNotFoundException e) {
				// Without security domains, a dbid that cannot be found counts as inaccessible.
				return false;
			}
		}
	}


	/**
	 * closes the datastore session for the map.
	 */	
	public void close() {
		
		// The user session is captured before the data session closes. Only a wrapper created by
		// this mapper is closed; a caller-supplied session stays open.
		UserSession session = cs.getUserSession();
		cs.close();
		if (session instanceof AccessibleUserSession)
			session.close();
		
		if (notifier!=null) {
			notifier.close();
		}
	}

	private class AccessibilityChangeWatcher 
	extends AbstractChangeWatcher
	{
		public void childAdd(Object parentKey, Long parentDbid, Long childDbid) {
			try 
			{
				CoreNode node = cs.getNode(childDbid);
				// map the new child's tree if it is not already known to be accessible
				if (!isDbidAccessible(childDbid)) {
					
					if (node.getTreeType() == 1) {
						loadMapWithTree(node, 1);
					} else if (node.getTreeType() == 2) {
						loadMapWithTree(node, 2);
					}
				}
			} catch (CoreNotFoundException e) {
				// a child that can no longer be found is not mapped
			}
		}
	
		public void nodeDelete(Object nodeKey, Long nodeDbid)
		{
			// The key is the dbid that addMapping used as the watch key.
			removeMapping((Long)nodeKey);
		}
		
		public void nodeMove(Object nodeKey, Long nodeDbid, Long toParentDbid)
		{ /* moves are ignored */ }
	}

}
