package com.callazo.green.web.ajax.registrants;

import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.wizards.clipping.ClippingImportWebWizard;
import com.callazo.green.web.wizards.clipping.ClippingUploadStatus;
import com.callazo.green.web.wizards.clipping.ClippingUploadStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports progress of a clipping file upload to the browser as a list of ClippingUploadStatus
 * entries.
 */
public class ClippingUploadRegistrant extends Registrant {
    ClippingImportWebWizard wizard;
    ClippingUploadStep step;

    public ClippingUploadRegistrant(WebBrowserSession wbs) {
        super(wbs);
        wizard = (ClippingImportWebWizard) ClippingImportWebWizard.getInstance(wbs);
    }

    @Override
    public List process(MessagePayload requestPayload) {
        List<ClippingUploadStatus> messagePayloads = new ArrayList<>();
        // Only the step after the current one is checked; if it is not a ClippingUploadStep, the
        // list is returned empty.
        if (wizard.getNextStep(wizard.getCurrentStep()) instanceof ClippingUploadStep) {
            //See if we can get the next step and then convert it to a clipping upload step
            step = (ClippingUploadStep) wizard.getNextStep(wizard.getCurrentStep());
            //See if we are still reading
            if ("reading".equalsIgnoreCase(step.getFileUploadStats().getCurrentStatus())) {
                // Byte counts and elapsed time are filled in only while reading. Status strings
                // are compared ignoring case, and any status other than reading, done or error
                // sends nothing.
                ClippingUploadStatus status = new ClippingUploadStatus();
                status.setBytesProcessed(step.getFileUploadStats().getBytesRead());
                status.setBytesTotal(step.getFileUploadStats().getTotalSize());
                status.setCurrentStatus(step.getFileUploadStats().getCurrentStatus());
                status.setElapsedTime(step.getFileUploadStats().getElapsedTimeInSeconds());
                messagePayloads.add(status);
            } else if ("done".equalsIgnoreCase(step.getFileUploadStats().getCurrentStatus())) {
                //We are done so send the done
                ClippingUploadStatus status = new ClippingUploadStatus();
                // Done and error entries carry only the status text.
                status.setCurrentStatus(step.getFileUploadStats().getCurrentStatus());
                messagePayloads.add(status);
            } else if ("error".equalsIgnoreCase(step.getFileUploadStats().getCurrentStatus())) {
                //There was an error so send it
                ClippingUploadStatus status = new ClippingUploadStatus();
                status.setCurrentStatus(step.getFileUploadStats().getCurrentStatus());
                messagePayloads.add(status);
            }
        }
        //If we are not in the import step, then don't send anything
        return messagePayloads;
    }
}
