package com.callazo.green.core.data.walker;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Says how a walk of the tree (see NodeActionComplete) goes on from a node.
 */
public interface NodeWalkerRule {
    /** The nodes the walk goes on to below the node. */
    List<CoreNode> getChildren(CoreNode node);

    /** The nodes the action is performed on at the node. */
    List<CoreNode> getActionable(CoreNode node);
}
