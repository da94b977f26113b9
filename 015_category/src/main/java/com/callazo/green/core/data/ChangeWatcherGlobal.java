package com.callazo.green.core.data;

import java.util.List;

/**
 * Told of changes of any node it says are its own (see
 * ChangeWatchContext.addGlobalWatchForAllAttributes); its calls get a null key.
 */
public interface ChangeWatcherGlobal extends ChangeWatcher {
    /** Whether the change of the node's attributes is of interest. */
    boolean isChangeMine(Long dbid, CoreNode node, List<NodeAttribute> changedAttributes);

    /** A node was added that is of interest (isChangeMine with no attributes). */
    void nodeAdd(Long dbid);
}
