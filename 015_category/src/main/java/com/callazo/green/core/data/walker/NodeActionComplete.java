package com.callazo.green.core.data.walker;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

/**
 * An action performed on the nodes of a walk of the tree, told when the walk is complete.
 */
public abstract class NodeActionComplete {
    /**
     * Performs the action on a node.
     * @return whether the walk goes on; false ends it
     */
    public abstract boolean performAction(CoreNode node) throws CJException;

    /** Called once when the walk ends, however it ends. */
    public abstract void completedActions();

    /**
     * Walks the tree from the node as the rule says: at each node the action is performed on its
     * actionable nodes, then the walk goes on to its children, depth first; completedActions is
     * called at the end.
     */
    public void performActionRecursively(CoreNode start, NodeWalkerRule rule) throws CJException {
        try {
            walk(start, rule);
        } finally {
            completedActions();
        }
    }

    private boolean walk(CoreNode node, NodeWalkerRule rule) throws CJException {
        for (CoreNode actionable : rule.getActionable(node)) {
            if (!performAction(actionable))
                return false;
        }
        for (CoreNode child : rule.getChildren(node)) {
            if (!walk(child, rule))
                return false;
        }
        return true;
    }
}
