package com.callazo.green.core.data;

/**
 * A ChangeWatcherGlobal that ignores every change; subclasses take the ones they want.
 */
public abstract class AbstractChangeWatcherGlobal extends AbstractChangeWatcher implements ChangeWatcherGlobal {
    public void nodeAdd(Long dbid) {
    }
}
