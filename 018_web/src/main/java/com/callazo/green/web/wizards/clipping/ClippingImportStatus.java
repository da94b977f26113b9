package com.callazo.green.web.wizards.clipping;

import com.callazo.green.web.ajax.payload.MessagePayload;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * How far the import of a clipping is, for its page: CLIPPING_IMPORT_STATUS with the status
 * (importing, finished, error) and, while importing, the steps done of all and the seconds taken.
 */
public class ClippingImportStatus extends MessagePayload {

    private String status;
    private Integer completedSteps;
    private Integer totalSteps;
    private Long elapsedTime;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCompletedSteps(int completedSteps) {
        this.completedSteps = completedSteps;
    }

    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    @Override
    public Element getContentRoot() {
        Element root = DocumentHelper.createElement("CLIPPING_IMPORT_STATUS");
        root.addAttribute("status", status);
        if (completedSteps != null) root.addAttribute("completedSteps", completedSteps.toString());
        if (totalSteps != null) root.addAttribute("totalSteps", totalSteps.toString());
        if (elapsedTime != null) root.addAttribute("elapsedTime", elapsedTime.toString());
        return root;
    }
}
