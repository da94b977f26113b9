/*
 * Decides where the entries of a tree's data are shown when a content handler marks some of them
 * transparent: a transparent entry is hidden, and its non-transparent descendants are lifted to
 * the nearest shown ancestor. Each check goes through isTransparent, which asks the handler for
 * the entry's content and reads each parent or child list from the entry's own data access layer,
 * so the view is worked out from the data on every call and nothing is cached.
 */
package com.callazo.green.web.trees;

import com.callazo.green.web.data.DataEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The displacer of a tree's "transparent" behaviour: an entry the behaviour marks transparent is
 * not shown, and its children are shown below its nearest ancestor that is.
 */
public class TransparentNodeDisplacer implements TreeNodeDisplacer {

    /**
     * Its content for an entry counts as transparent only when it is Boolean.TRUE; any other
     * value, null included, leaves the entry shown.
     */
    private final ContentHandler transparencyHandler;

    public TransparentNodeDisplacer(ContentHandler transparencyHandler) {
        this.transparencyHandler = transparencyHandler;
    }

    private boolean isTransparent(DataEntry entry) {
        // A null entry (the parent of a root) is never transparent; the content is asked for with
        // no ancestor item.
        return entry != null && Boolean.TRUE.equals(transparencyHandler.getData(entry, null));
    }

    public boolean isViewable(DataEntry entry) {
        return !isTransparent(entry);
    }

    public boolean isDisplaced(DataEntry entry) {
        // An entry is displaced exactly when its direct data parent is transparent.
        return isTransparent(entry.getDataAccessLayer().getParent(entry));
    }

    public boolean hasDisplaced(DataEntry entry) {
        // A transparent entry is not shown, so it holds nothing displaced even when its children
        // are lifted elsewhere.
        if (isTransparent(entry)) {
            return false;
        }
        for (Object child : entry.getDataAccessLayer().getChildren(entry)) {
            if (isTransparent((DataEntry) child)) {
                return true;
            }
        }
        return false;
    }

    public DataEntry getDisplacedParent(DataEntry childEntry) {
        DataEntry parent = childEntry.getDataAccessLayer().getParent(childEntry);
        if (!isTransparent(parent)) {
            return null;
        }
        // Climbs past every transparent ancestor: for A > T1 > T2 > C with T1 and T2 transparent,
        // C's parent T2 leads to T1 and then A, which is returned. When all ancestors are
        // transparent the walk ends at null.
        while (isTransparent(parent)) {
            parent = parent.getDataAccessLayer().getParent(parent);
        }
        return parent;
    }

    public List<DataEntry> getDisplacedChildren(DataEntry parentEntry) {
        if (isTransparent(parentEntry)) {
            return Collections.emptyList();
        }
        List<DataEntry> displaced = new ArrayList<DataEntry>();
        addChildrenOfTransparent(parentEntry, displaced);
        return displaced;
    }

    /** The children of the entry's transparent children (and theirs, through transparent ones). */
    private void addChildrenOfTransparent(DataEntry entry, List<DataEntry> displaced) {
        // For A > T1 > T2 > C, T1 is transparent but its child T2 is too, so nothing is added
        // here; the recursion into T1 then finds T2 and adds C.
        for (Object o : entry.getDataAccessLayer().getChildren(entry)) {
            DataEntry child = (DataEntry) o;
            if (isTransparent(child)) {
                for (Object g : child.getDataAccessLayer().getChildren(child)) {
                    if (!isTransparent((DataEntry) g)) {
                        displaced.add((DataEntry) g);
                    }
                }
                addChildrenOfTransparent(child, displaced);
            }
        }
    }
}
