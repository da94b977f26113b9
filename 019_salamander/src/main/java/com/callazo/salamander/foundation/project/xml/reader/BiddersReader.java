package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * Reads the bidders of a project file (element "bidders" with its "modified" flag and one
 * "bidder" per name). A missing element leaves the bidders empty and unmodified.
 */
public class BiddersReader implements Command, PDDConstants {
    private Element biddersElement;
    private Bidders biddersInstance;

    public BiddersReader(Element biddersElement, Bidders biddersInstance) {
        this.biddersElement = biddersElement;
        this.biddersInstance = biddersInstance;
    }

    public void execute() throws Exception {
        if (biddersElement == null)
            return;
        Iterator iterator = biddersElement.elementIterator("bidder");
        while (iterator.hasNext())
            biddersInstance.loadBidder(((Element) iterator.next()).attributeValue("name", ""));
        biddersInstance.setModified(StringUtility.stringToBoolean(biddersElement.attributeValue("modified")));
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
