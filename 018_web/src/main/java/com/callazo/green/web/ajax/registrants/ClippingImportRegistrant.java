package com.callazo.green.web.ajax.registrants;

import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.wizards.clipping.ClippingImportStatus;
import com.callazo.green.web.wizards.clipping.ClippingImportStep;
import com.callazo.green.web.wizards.clipping.ClippingImportWebWizard;

import java.util.ArrayList;
import java.util.List;

public class ClippingImportRegistrant extends Registrant
{
    ClippingImportWebWizard wizard;
    ClippingImportStep step;

    /**
      *  Constructs an instance of the registrant using the Web Browser Session passed in
      * @param wbs - Web Browser Session
      */
    public ClippingImportRegistrant( WebBrowserSession wbs )
    {
        super(wbs);
        wizard = (ClippingImportWebWizard)ClippingImportWebWizard.getInstance(wbs);
    }

    /**
     *  Main process routine which returns a list of objects representing updates to perform in the client.
     * @param requestPayload - MessagePayload which can be used to pass additional data
     * @return List containing objects that represent the JavaScript to be executed in the client.
     */
    public List process(MessagePayload requestPayload)
    {
        List<ClippingImportStatus> messagePayloads = new ArrayList<ClippingImportStatus>();

        if (wizard.getStepManager().getCurrentStep() instanceof ClippingImportStep)
        {
            step = (ClippingImportStep)wizard.getStepManager().getCurrentStep();
            if ("importing".equalsIgnoreCase(step.getStatus()))
            {
                ClippingImportStatus status = new ClippingImportStatus();
                int completedSteps = step.getCurrent_step_number();
                int totalSteps = step.getTotal_steps();
                if (completedSteps > totalSteps)
                    completedSteps = totalSteps;
                status.setCompletedSteps(completedSteps);
                status.setTotalSteps(totalSteps);
                status.setStatus(step.getStatus());
                status.setElapsedTime(step.getElapsedTime());

                messagePayloads.add(status);
            }
            else if ("finished".equalsIgnoreCase(step.getStatus()))
            {
                 ClippingImportStatus status = new ClippingImportStatus();
                 status.setStatus(step.getStatus());

                 messagePayloads.add(status);
            }
            else if ("error".equalsIgnoreCase(step.getStatus()))
            {
                 ClippingImportStatus status = new ClippingImportStatus();
                 status.setStatus(step.getStatus());

                 messagePayloads.add(status);
            }
        }

        return messagePayloads;
    }
}
