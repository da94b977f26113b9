/*
 * Runs a simulation for the current tree node. When that node's equipment is in the category
 * tested by isInCategory, the equipment child named by the node's reference name is simulated
 * instead, and a failed lookup falls back to the current node. The browser is then told the run
 * has finished.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.SimulateEvent;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class RunRTNSim extends AbstractCommand
{
    public void execute()
    {                                               		
    	CoreNode potentialAlarmNode = webBrowserSession.getCurrentLocation();
    	try {
    		if (potentialAlarmNode.findMyEquipment().isInCategory(524288))
    			potentialAlarmNode = findCMnetAlarmNode(potentialAlarmNode);
    	} catch (CoreNotFoundException e) {
    		// Resets to the original node, so a failed equipment lookup still simulates the
    		// current location.
    		potentialAlarmNode = webBrowserSession.getCurrentLocation();
    	}
    	SimulateEvent.doRunRTNSimulate(potentialAlarmNode);
        jScriptMessageList.addItem(new JscriptSimple(prefix_window+"finishRunSimulateNow()"));

    }
    
    /*
     * CMnet alarms must be simulated on the substructures that contain the alarm nodes.
     * This finds that node.
     */
    private CoreNode findCMnetAlarmNode(CoreNode location)
    {
    	CoreNode result = location;
   		try{
   			String refName = location.getReferenceName();
   			// The child is looked up under the location's reference name; if it is absent, the
   			// location itself is used.
   			result = location.findMyEquipment().getChild(refName);
   		}
   		catch (CoreNotFoundException e){
   			result = location;
   		}
   		return result;	
    }    
}
