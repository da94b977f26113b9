package com.callazo.logicbuilder.foundation.interfaces;

/**
 * A property tree node that is not changed once made (for example a definition's default
 * properties).
 */
public interface ImmutableProperty extends Hierarchy {

    /**
     * Visits a property and its ancestors, from the property up to the root.
     */
    interface HeritageVisitor {

        /**
         * Called before the first property is visited.
         */
        void starting();

        /**
         * @param property the property (or ancestor) visited.
         * @param isRoot   true for the root of the tree.
         * @return false when the visit stops here.
         */
        boolean visitedProperty(Hierarchy property, boolean isRoot);
    }
}
