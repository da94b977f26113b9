package com.callazo.green.controller.proxy;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.ProxyConflictConstant;

/**
 * One thing an import of a clipping found and went past (see ProxyConflict): a conflict, where the
 * system's node kept its value against the clipping's, or a problem, where a part of the clipping
 * was not taken. The user may resolve it with a new value (setNewValue).
 */
public class ImportConflict {

    private final ProxyConflictConstant code;
    private final CoreNode node;
    private final String systemValue;
    private final String clippingValue;
    private final String problem;
    private String newValue;

    /** A conflict: the system's value was kept, the clipping's not taken. */
    public ImportConflict(ProxyConflictConstant code, CoreNode node, String systemValue, String clippingValue) {
        this.code = code;
        this.node = node;
        this.systemValue = systemValue;
        this.clippingValue = clippingValue;
        this.problem = null;
    }

    /** A problem: the part of the clipping was not taken, for the reason given. */
    public ImportConflict(ProxyConflictConstant code, CoreNode node, String problem) {
        this.code = code;
        this.node = node;
        this.systemValue = null;
        this.clippingValue = null;
        this.problem = problem;
    }

    public ProxyConflictConstant getCode() {
        return code;
    }

    /**
     * @return the node it concerns, or null
     */
    public CoreNode getCoreNode() {
        return node;
    }

    public String getUserMessage() {
        return problem == null ? code + " of the clipping differs; the system's is kept" : code + " of the clipping not taken";
    }

    public String getDetails() {
        if (newValue != null) {
            return "Set to " + newValue;
        }
        return problem != null ? problem : "System: " + systemValue + ", clipping: " + clippingValue;
    }

    /**
     * The value the user gave to resolve it.
     */
    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }
}
