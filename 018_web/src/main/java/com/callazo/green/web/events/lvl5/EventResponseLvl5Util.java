package com.callazo.green.web.events.lvl5;

import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.AbstractContentList;

/**
 * Emits page script that pushes event counts into named page primitives.
 */
class EventResponseLvl5Util
{

    private static final String findPrimStr="Pb.find";

    /***
       This function requests the counts from the EventRangeContext that contains the event statistics.
       It then sets the values of these statistics into the js primitives on the page through
       javascript.

    */
   static void getCounts(EventRangeContext erc, AbstractContentList acl)
   {
       int[] counts = erc.getCounts();

       // Return Waiting
       acl.addItem(new JscriptSimple(findPrimStr + "('totalWaitingForRTNPrimitive').setMasterValue('" + counts[0]+"');"));

       //Ack Waiting
       acl.addItem(new JscriptSimple(findPrimStr + "('totalWaitingForACKPrimitive').setMasterValue('" + counts[1]+"');"));

       //Closed
       acl.addItem(new JscriptSimple(findPrimStr + "('totalClosedPrimitive').setMasterValue('" + counts[2]+"');"));

       // Return Waiting
       acl.addItem(new JscriptSimple(findPrimStr + "('locationWaitingForRTNPrimitive').setMasterValue('" + counts[3]+"');"));

       // Ack Waiting
       acl.addItem(new JscriptSimple(findPrimStr + "('locationWaitingForACKPrimitive').setMasterValue('" + counts[4]+"');"));

       //Location Closed
       acl.addItem(new JscriptSimple(findPrimStr + "('locationClosedPrimitive').setMasterValue('" + counts[5]+"');"));
   }
}
