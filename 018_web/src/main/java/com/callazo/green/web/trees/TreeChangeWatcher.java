/*
 * Receives data change notifications and batch boundaries and forwards each one to the TreeFamily
 * it was built with. Most callbacks map directly to one family call. childAdd also handles parents
 * with simulated children, where it may add the child's point set instead of the child. Display
 * name refreshes for such parents are not sent at once but collected in a set; postChanges sends
 * them and then resorts the tree, so postChanges must run after a batch for those refreshes to
 * reach the tree.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeSetWatcher;
import com.callazo.green.core.data.ChangeWatcher;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.PointSetDataEntry;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is the implementation of the {@code ChangeWatcher} interface that is used with the exposed tree model.
 * 
 */
public class TreeChangeWatcher implements ChangeWatcher, ChangeSetWatcher {

	/**
	 * Key for one pending display name refresh. Equality on both item and dbid lets the set
	 * collapse repeated adds under the same parent, e.g. three children added to one point set
	 * item in a batch give one refresh.
	 */
	private static class PointSetDisplayUpdate {
		Item item;
		Long dbid;

		private PointSetDisplayUpdate(Item item, Long dbid) {
			this.item = item;
			this.dbid = dbid;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			PointSetDisplayUpdate that = (PointSetDisplayUpdate) o;

			if (!dbid.equals(that.dbid)) return false;
			if (!item.equals(that.item)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = item.hashCode();
			result = 31 * result + dbid.hashCode();
			return result;
		}
	}

	private static final CJTrace trace = new CJTrace(TreeChangeWatcher.class);

	/**
	 * The tree that every notification is forwarded to; set once in the constructor.
	 */
	TreeFamily family;

	/**
	 * Fixed-size shared list holding only the display name attribute, passed whenever a point set
	 * parent's label is refreshed.
	 */
	public static final List<DataAttribute> displayAttribute = Arrays.asList(new DataAttribute[]{CoreDataAttribute.create(CoreNode.DISPLAY_NAME)});

	/**
	 * Filled by childAdd during a batch and emptied by postChanges.
	 */
	Set<PointSetDisplayUpdate> pointSetDisplayUpdates = new HashSet<PointSetDisplayUpdate>();

	/**
	 * Standard constructor, all this instance needs is a TreeFamily to work on
	 * 
	 * @param family the TreeFamily to notify of changes
	 */
	public TreeChangeWatcher(TreeFamily family) {
	    this.family=family;
	}

	// #### Implementation of ChangeSetWatcher

	public void preChanges() {
	}

	public void postChanges() {
		for (PointSetDisplayUpdate psdUpdate : pointSetDisplayUpdates) {
			family.updateContent(psdUpdate.item, psdUpdate.dbid, displayAttribute);
		}
		// Clearing after the flush keeps the next batch from sending these refreshes again.
		pointSetDisplayUpdates.clear();
		family.resort();  // sort all items in the tree (only if sort enabled)
	}

	// #### Implementation of ChangeWatcher

	@Override
	public void childAdd(final Object parentItem, Long parentDbid, Long childDbid) {
		// A CJException from any query or tree call is logged and swallowed, so the tree can miss
		// this child without the caller knowing.
		try {
			DataEntry childEntry = family.getDataAccessLayer().queryById(childDbid);
			DataEntry parentEntry = family.getDataAccessLayer().queryById(parentDbid);

			if (trace.verbose) {
				trace.info(family.getFamilyString() + " - in childAdd for parent " + ((Item) parentItem).getID() + '=' + parentEntry + " and child " + childDbid + '=' + childEntry );
			}

			// If the tree item is itself a point set, the child is added only when it belongs to
			// that point set. Otherwise, if the child's data parent is a point set, that point set
			// is added under the item instead of the child; if neither holds, nothing is added. In
			// every case the parent's display name is queued for refresh.
			if (PointSetDataEntry.hasSimulatedChildren(parentEntry)) {
				final DataEntry parentItemEntry = family.getEntry((Item)parentItem);
				final DataEntry childPointSetEntry = family.getDataAccessLayer().getParent(childEntry);

				if (parentItemEntry instanceof PointSetDataEntry) {
					if (parentItemEntry.equals(childPointSetEntry)) {
						family.add((Item)parentItem, childEntry);
					}
				} else if (childPointSetEntry instanceof PointSetDataEntry) {
					family.add((Item)parentItem, childPointSetEntry);
				}

				pointSetDisplayUpdates.add(new PointSetDisplayUpdate((Item) parentItem, parentDbid));
            } else {
				family.add((Item)parentItem, childEntry);
            }
		} catch (CJException e) {
			trace.error(e.getMessage(), e);
		}
	}

    public void childChange(Object parentItem, Long parentDbid) {
        if (trace.verbose) {
            trace.info(family.getFamilyString() + " - in childChange for " + ((Item) parentItem).getID());
        }
        family.updateHasChildren((Item) parentItem);
    }

    public void nodeReload(Object nodeItem, Long nodeDbid, NodeAttribute attr) {
        if (trace.verbose) {
            trace.info(family.getFamilyString() + " - in childChange for " + ((Item) nodeItem).getID());
        }
        family.reload((Item)nodeItem);
    }

    public void nodeDelete(Object nodeItem, Long nodeDbid) {
        if (trace.verbose) {
            trace.info(family.getFamilyString() + " - in nodeDelete for " + ((Item) nodeItem).getID() + " dbid: " + nodeDbid);
        }
        family.delete((Item)nodeItem);
    }

    public void childMove(Object toParentItem, Long toParentDbid, Long childDbid) {
        if (trace.verbose) {
            trace.info(family.getFamilyString() + " - in childMove for " + ((Item) toParentItem).getID() + " and " + childDbid);
        }
        // basically do the same thing as when a child is added to a parent
        childAdd(toParentItem, toParentDbid, childDbid);
    }

    public void nodeMove(Object movedItem, Long movedDbid, Long toParentDbid) {
        if (trace.verbose) {
            trace.info(family.getFamilyString() + " - in nodeMove for " + ((Item) movedItem).getID() + " and "+ toParentDbid );
        }
        family.move((Item)movedItem);
    }

    public void nodeAttrChange(Object nodeItem, Long nodeDbid, List<NodeAttribute> dataAttrs) {
        if (trace.verbose) {
            trace.info(family.getFamilyString() + " - in nodeAttrChange for " + ((Item) nodeItem).getID() + " and " + nodeDbid);
        }
        // Each NodeAttribute is wrapped as a DataAttribute, in the given order, before the family
        // updates the item.
        List<DataAttribute> attributes = new ArrayList<DataAttribute>();
        for (NodeAttribute na : dataAttrs) {
			attributes.add(CoreDataAttribute.create(na));
		}
        family.updateContent((Item)nodeItem, nodeDbid, attributes);
    }

    public void propertyChange(Object nodeItem, Long mbDbid, List<? extends Constant> changedAttributes) {
        if (trace.verbose) {
            trace.info(family.getFamilyString() + " - in propertyChange for " + ((Item) nodeItem).getID() + " and " + mbDbid);
        }
        List<DataAttribute> attributes = new ArrayList<DataAttribute>();
        // Each changed attribute must be a ChangeProperty; any other Constant makes this cast
        // throw ClassCastException.
        for (Constant c : changedAttributes) {
			attributes.add(CoreDataAttribute.create((ChangeProperty)c));
		}
        family.updateContent((Item)nodeItem, mbDbid, attributes);
    }
}
