package com.callazo.green.web.data;

import com.callazo.green.core.data.CoreNode;

/**
 * A link node in a tree, standing for the node it targets: its attributes are the target's, its
 * id and path the link's (its place in the tree). Its virtual entry is the target's own entry, so
 * deleting it deletes the target.
 */
public class CoreLinkedNodeDataEntry extends CoreDataEntry {

    private final CoreDataEntry linkEntry;
    private final CoreDataEntry targetEntry;

    public CoreLinkedNodeDataEntry(CoreNode target, CoreDataAccessLayer dataAccess, CoreDataEntry linkEntry) {
        super(target, dataAccess);
        this.linkEntry = linkEntry;
        targetEntry = new CoreDataEntry(target, dataAccess);
    }

    @Override
    public Object getId() {
        return linkEntry.getId();
    }

    @Override
    public String getPath() {
        return linkEntry.getPath();
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    public DataEntry getVirtualEntry() {
        return targetEntry;
    }
}
