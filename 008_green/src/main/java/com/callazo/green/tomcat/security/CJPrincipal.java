package com.callazo.green.tomcat.security;

import com.callazo.green.common.auth.IOperator;

import java.security.Principal;

/**
 * This class is used to store Operator information as a Principal for the embedded Tomcat server.
 * The information stored herein is used for role information and access control.
 */
public class CJPrincipal implements Principal {
    private final IOperator oper;
    private final Object operIface;
    /**
     * Starts as true, so login and logout are audited unless setAuditLoginOut turns it off.
     */
    private boolean auditLogInOut = true;

    public CJPrincipal(IOperator oper, Object operIface) {
        this.oper = oper;
        this.operIface = operIface;
    }


    /**
     * Returns the internal IOperator for this login session.
     * @return the operator
     */
    public IOperator getOperator() {
        return oper;
    }

    /**
     * Returns the web operator interface object.
     * @return the web operator
     */
    public Object getWebOperator(){
        return operIface;
    }

    /**
     * Returns the internal login name of the operator.
     * @return the internal login name of the operator
     */
    public String getName() {
        // This login name is also the identity key used by equals and hashCode.
        return oper.getLoginName();
    }

    /**
     * Returns the user-friendly name of the operator.
     * @return the user-friendly name of the operator
     */
    public String toString() {
        return oper.getDisplayName();
    }

    /**
     * Equality and the hash use only the login name, so principals for the same login with
     * different web operator objects or audit flags are equal. Keep equals and hashCode on the
     * same key.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CJPrincipal that = (CJPrincipal) o;

        return oper.getLoginName().equals(that.oper.getLoginName());

    }

    public int hashCode() {
        return oper.getLoginName().hashCode();
    }

    /**
     * Sets the flag indicating whether the login/logout events should be audited.
     * This is true by default.
     * @param shouldAudit Set to the desired value.
     */
    public void setAuditLoginOut(boolean shouldAudit) {
        auditLogInOut = shouldAudit;
    }


    /**
     * Returns the flag indicating whether the login/logout events should be audited.
     * This defaults to true but could be modified by the setAuditLoginOut method.
     * @return whether login/logout events should be audited
     */
    public boolean getAuditLogInOut() {
        return auditLogInOut;
    }
}
