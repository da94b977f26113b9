/*
 * Gives empty bodies to the ChangeWatcher callbacks for child add, change and move, node reload,
 * delete and move, and attribute and property changes. A subclass overrides only the events it
 * handles. ChangeWatchContext runs these callbacks on its dispatch thread, inside preChanges and
 * postChanges.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.Constant;

import java.util.List;

/**
 * A ChangeWatcher that ignores every change; subclasses take the ones they want.
 */
public abstract class AbstractChangeWatcher implements ChangeWatcher {
    public void childAdd(Object parentKey, Long parentDbid, Long childDbid) {
    }

    public void childChange(Object parentKey, Long parentDbid) {
    }

    public void nodeReload(Object nodeKey, Long nodeDbid, NodeAttribute attr) {
    }

    /**
     * From a structural global watch, ChangeWatchContext passes null for both nodeKey and
     * nodeDbid, so an override must allow for nulls.
     */
    public void nodeDelete(Object nodeKey, Long nodeDbid) {
    }

    public void childMove(Object toParentKey, Long toParentDbid, Long childDbid) {
    }

    public void nodeMove(Object nodeKey, Long nodeDbid, Long toParentDbid) {
    }

    /**
     * ChangeWatchContext sends exactly one attribute per call here, in a singleton list.
     */
    public void nodeAttrChange(Object nodeKey, Long nodeDbid, List<NodeAttribute> changedAttributes) {
    }

    public void propertyChange(Object nodeKey, Long nodeDbid, List<? extends Constant> changedProperties) {
    }
}
