/*
 * Records a Bidders object on a "bidders" element: the modified flag as an attribute, and one
 * "bidder" child per name in the order getBidders returns them.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

/**
 * Writes the bidders under the given element, in the form BiddersReader reads.
 */
public class BiddersWriter implements Command, PDDConstants {
    private Element biddersElement;
    private Bidders biddersInstance;

    public BiddersWriter(Element biddersElement, Bidders biddersInstance) {
        this.biddersElement = biddersElement;
        this.biddersInstance = biddersInstance;
    }

    public void execute() throws Exception {
        // A null Bidders adds nothing, so BiddersReader later finds no bidder children.
        if (biddersInstance == null)
            return;
        // Boolean.toString gives "true" or "false", the text BiddersReader converts back through
        // StringUtility.stringToBoolean.
        biddersElement.addAttribute("modified", Boolean.toString(biddersInstance.isModified()));
        for (String bidder : biddersInstance.getBidders())
            biddersElement.addElement("bidder").addAttribute("name", bidder);
    }

    public String getTitle() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }
}
