package com.callazo.green.core.data;

import java.util.List;

/**
 * Walks part of the node tree. start processes the first node; process decides which children
 * to walk further by handing them to walkChildrenList. Nodes are handed over as objects of their
 * kind (CoreEquipmentNode, CoreHWDevice or CoreNode).
 */
public abstract class TreeWalker {
    public TreeWalker() {
        this(false);
    }

    /**
     * @param discoveredMode whether to walk the data discovered from the devices rather than the
     *                       designed data; the store keeps one set of nodes, so both walk the same
     */
    public TreeWalker(boolean discoveredMode) {
    }

    /** Processes one node; it may walk the node's children through walkChildrenList. */
    protected abstract void process(CoreNode node) throws Exception;

    /**
     * Processes the node and whatever process walks from it.
     * @throws TreeWalkerException when processing a node fails; the walk stops there
     */
    public void start(CoreNode node) throws TreeWalkerException {
        try {
            process(CoreNode.ofItsKind(node));
        } catch (TreeWalkerException e) {
            throw e;
        } catch (Exception e) {
            throw new TreeWalkerException(e);
        }
    }

    /**
     * Processes each node of the list, in order.
     * @throws TreeWalkerException when processing a node fails (other exceptions are wrapped); the walk stops there
     */
    protected void walkChildrenList(List<? extends CoreNode> children) throws TreeWalkerException {
        for (CoreNode child : children) {
            try {
                process(CoreNode.ofItsKind(child));
            } catch (TreeWalkerException e) {
                throw e;
            } catch (Exception e) {
                throw new TreeWalkerException(e);
            }
        }
    }
}
