package com.callazo.green.web.wizards.clipping;

import com.callazo.green.web.ajax.payload.MessagePayload;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * How far the upload of a clipping file is, for its page: CLIPPING_UPLOAD_STATUS with the status
 * (reading, done, error) and, while reading, the bytes read of all and the seconds taken.
 */
public class ClippingUploadStatus extends MessagePayload {

    private String currentStatus;
    private Long bytesProcessed;
    private Long bytesTotal;
    private Long elapsedTime;

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public void setBytesProcessed(long bytesProcessed) {
        this.bytesProcessed = bytesProcessed;
    }

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    @Override
    public Element getContentRoot() {
        Element root = DocumentHelper.createElement("CLIPPING_UPLOAD_STATUS");
        root.addAttribute("status", currentStatus);
        if (bytesProcessed != null) root.addAttribute("bytesProcessed", bytesProcessed.toString());
        if (bytesTotal != null) root.addAttribute("bytesTotal", bytesTotal.toString());
        if (elapsedTime != null) root.addAttribute("elapsedTime", elapsedTime.toString());
        return root;
    }
}
