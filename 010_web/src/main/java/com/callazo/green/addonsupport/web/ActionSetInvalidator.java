package com.callazo.green.addonsupport.web;

import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;

/**
 * Lets an addon signal that the actions available for a tree of CoreNodes have changed,
 * so that any cached actions for that tree can be invalidated.
 */
public interface ActionSetInvalidator
{
    /**
     * Indicates that the available actions have changed either for the given node or for nodes in the
     * tree below it. Call this with the topmost impacted node.
     *
     * @param node the node to invalidate.
     */
    void actionSetChanged(@NotNull CoreNode node);
}
