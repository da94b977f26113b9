package com.callazo.green.web.ajax.registrants;

import com.callazo.green.controller.proxy.ImportConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.wizards.clipping.ClippingImportWebWizard;
import com.callazo.green.web.wizards.clipping.ClippingPostImportMessage;
import com.callazo.green.web.wizards.clipping.ClippingUploadStep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClippingPostImportRegistrant extends Registrant
{
    ClippingImportWebWizard wizard;
    ClippingUploadStep step;

    /**
      *  Constructs an instance of the registrant using the Web Browser Session passed in
      * @param wbs - Web Browser Session
      */
    public ClippingPostImportRegistrant( WebBrowserSession wbs )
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
        List<ClippingPostImportMessage> messagePayloads = new ArrayList<ClippingPostImportMessage>();

        StringBuffer buff = new StringBuffer();
        List conflicts = wizard.getLibraryContainer().getPostConflicts().getConflicts();

        Iterator iter = conflicts.iterator();
        while (iter.hasNext())
        {
            ImportConflict conflict = (ImportConflict)iter.next();

            ProxyConflictConstant code = conflict.getCode();

            int level = ProxyConflictConstant.getImportSeverityLevel(code);

            int filterCode = wizard.getPostImportFilter();

            if (filterCode < 0 || filterCode == level)
            {
                buff.append(conflict.getUserMessage());
                buff.append("        ");
                buff.append(conflict.getCoreNode() == null ? "" : conflict.getCoreNode().getDisplayName());
                buff.append("        ");
                buff.append(conflict.getDetails());
                buff.append("\\n");
            }
        }

        ClippingPostImportMessage payload = new ClippingPostImportMessage();

        payload.setMessage(buff.toString());

        messagePayloads.add(payload);

        return messagePayloads;
    }
}
