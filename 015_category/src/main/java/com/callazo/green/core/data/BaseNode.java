package com.callazo.green.core.data;

import com.callazo.green.core.database.CoreDatabaseServer;

/**
 * What every node of the store is, below its kinds (see CoreNode): a place in the tree.
 */
public abstract class BaseNode {
    public abstract String getPath();

    /**
     * Moves an orphan (a node whose parent is missing from the store, see
     * com.callazo.green.core.database.BaseDB.getOrphanedChildrenDbids) with all below it under the
     * new parent, keeping its reference name (a number is added when the parent has a child of
     * that name already).
     * @throws CoreIntegrityException when the node is no orphan or is gone
     */
    public void setParentForOrphanNode(CoreNode newParent) throws CoreIntegrityException {
        String path = getPath();
        String parentPath = path.substring(0, Math.max(1, path.lastIndexOf('/')));
        if (CoreDatabaseServer.getNodeValue(path) == null || parentPath.equals("/") || CoreDatabaseServer.getNodeValue(parentPath) != null)
            throw new CoreIntegrityException(path + " is no orphan");
        String name = newParent.makeUniqueRefName(path.substring(path.lastIndexOf('/') + 1));
        CoreDatabaseServer.moveNode(path, (newParent.getPath().equals("/") ? "" : newParent.getPath()) + "/" + name);
    }

    /** What an expression names, filled in by the caller (see CoreNode.ExpInfo). */
    public static class BaseExpInfo extends CoreNode.ExpInfo {
    }
}
