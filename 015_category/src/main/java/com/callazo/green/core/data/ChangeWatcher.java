package com.callazo.green.core.data;

import com.callazo.green.common.Constant;

import java.util.List;

/**
 * Told of changes of watched nodes (see ChangeWatchContext.addWatch). Each call gets the key the
 * node was watched with and the node's database id.
 */
public interface ChangeWatcher {
    /** A child was added to the watched node (structural watches only). */
    void childAdd(Object parentKey, Long parentDbid, Long childDbid);

    /** A child of the watched node was removed (structural watches only). */
    void childChange(Object parentKey, Long parentDbid);

    /** The watched node was read again from its source; attr is null when all of it was. */
    void nodeReload(Object nodeKey, Long nodeDbid, NodeAttribute attr);

    void nodeDelete(Object nodeKey, Long nodeDbid);

    /** A node was moved below the watched node (structural watches only). */
    void childMove(Object toParentKey, Long toParentDbid, Long childDbid);

    /** The watched node was moved below another node. */
    void nodeMove(Object nodeKey, Long nodeDbid, Long toParentDbid);

    /** Watched attributes of the node changed (VALUE for its value). */
    void nodeAttrChange(Object nodeKey, Long nodeDbid, List<NodeAttribute> changedAttributes);

    /** Watched properties (see ChangeProperty) of the node changed. */
    void propertyChange(Object nodeKey, Long nodeDbid, List<? extends Constant> changedProperties);
}
