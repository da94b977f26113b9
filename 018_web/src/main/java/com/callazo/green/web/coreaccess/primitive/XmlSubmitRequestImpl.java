/*
 * Reads submit flags and audit settings from an XML request element, on top of the update-request
 * parsing it inherits. Most getters look their parameter up on first call and cache it, while
 * auditenabled is read once in the constructor.
 */
package com.callazo.green.web.coreaccess.primitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.dom4j.Element;

public class XmlSubmitRequestImpl extends XmlUpdateRequestImpl implements SubmitRequest {
    /**
     * Null means not read yet; Boolean flags are cached on first call, but string fields only once
     * a non-null value is found, so an absent parameter is looked up again on every call.
     */
    private Boolean doCommit = null;
    private Boolean updateActionSet = null;
    private Boolean auditEnabled = null;
    private String auditReason = null;
    private String auditString = null;
    private String auditDetails = null;
    private String afterSubmitCallback = null;


    public XmlSubmitRequestImpl(Element element) {
        super(element);
        // Stays null when the parameter is absent, which keeps the submit manager's default audit
        // setting.
        String enabledStr = getParameter("auditenabled");
        if (enabledStr != null)
            auditEnabled = getBoolean(enabledStr);
    }

    public boolean doesDoCommit() {
        if (doCommit == null) {
            doCommit = getBoolean(getParameter("cjDoCommit"));
        }
        return doCommit;
    }

    public boolean doesUpdateActionSet() {
        if (updateActionSet == null) {
            updateActionSet = getBoolean(getParameter("updateActionSet"));
        }
        return updateActionSet;
    }
    
    //if request includes auditenabled parameter, will be set to true or false to set ContentSubmitManager's
    //audit enabled setting for the requested values; otherwise, null to use default settings.
    public Boolean doesAuditEnabled() {
        return auditEnabled;
    }

    private boolean getBoolean(String booleanAsString) {
        // Case-sensitive: "true" gives true, while "TRUE", "1" or null give false.
        return booleanAsString != null && booleanAsString.equals("true");
    }

    public String getAuditReason() {
        if (auditReason == null) {
            auditReason = getInternationalParameter("auditreason");
        }
        return auditReason;
    }

    public String getAfterSubmitCallback() {
        if (afterSubmitCallback == null) {
            afterSubmitCallback = getInternationalParameter("cjAfterSubmitCallback");
        }
        return afterSubmitCallback;
    }

    public String getAuditString() {
        if (auditString == null) {
            auditString = getParameter("auditlog");
        }
        return auditString;
    }

    public String getAuditDetails() {
        if (auditDetails == null) {
            auditDetails = getParameter("auditdetails");
        }
        return auditDetails;
    }


    /**
     * Returns the value ids with every control parameter removed, sorted as strings; e.g. names
     * {"wbs", "b2", "a10", "a2", "cjDoCommit"} give ["a10", "a2", "b2"].
     */
    public List<String> processParameters() {
        Enumeration<String> names = getParameterNames();
        ArrayList<String> sortedParams = new ArrayList<String>();
        while (names.hasMoreElements()) {
            String param = names.nextElement();
            if (!param.equals("wbs") && !param.equals("cjDoCommit") && !param.equals("cjGetChangesFromCore") && !param.equals("getFieldValues") && !param.equals("updateDeferredValues") && !param.equals("auditlog") && !param.equals("auditenabled") && !param.equals("auditdetails") && !param.equals("auditreason") && !param.equals("updateActionSet") && !param.equals("cjAfterSubmitCallback")) {
                sortedParams.add(param);
            }
        }

        Collections.sort(sortedParams);
        return sortedParams;
    }
}
