package com.callazo.green.web.coreaccess.primitive;

import java.util.List;

public interface SubmitRequest extends UpdateRequest {
    public boolean doesDoCommit();

    public boolean doesUpdateActionSet();
    
    //if request includes auditenabled parameter, will be set to true or false to set ContentSubmitManager's
    //audit enabled setting for the requested values; otherwise, null to use default settings.
    public Boolean doesAuditEnabled();

    public String getAuditReason();

    public String getAuditString();

    public String getAuditDetails();

    public String getAfterSubmitCallback();

    List<String> processParameters();
}
