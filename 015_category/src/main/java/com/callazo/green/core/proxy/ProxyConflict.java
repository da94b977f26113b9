package com.callazo.green.core.proxy;

import com.callazo.green.core.data.CoreNode;

/**
 * Told of what a clipping import or export finds and goes on past: a conflict, where the system's
 * node has another value than the clipping's (the system's is kept), and a problem, where a part
 * of the clipping is not taken.
 */
public interface ProxyConflict {
    void conflictFound(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue);

    void problemFound(ProxyConflictConstant code, CoreNode node, String message);
}
