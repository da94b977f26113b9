/*
 * Scans the direct children of an equipment node once, in the constructor, and keeps three of
 * them: a zone child of node type 287 whose tagged_data_type is "1", a setpoint child of type 289
 * whose common_cs_pars/cs_sensornetvisible flag is true, and a schedule child of type 216 whose
 * upper-cased DEFINITION contains "M$BSCHEDCS". When several children match, the last one in list
 * order is kept. The constructor throws CoreNotFoundException if any of the three is missing, so
 * the getters and option checks can rely on non-null fields. The option checks read flags under
 * the setpoint and report false when a flag path cannot be evaluated.
 */
package com.callazo.green.web.controlprogram;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

public class ComboSensorNodeFinder {

    CoreEquipmentNode eq;
    CoreNode zone;
    CoreNode setpoint;
    CoreNode schedule;
    
	public ComboSensorNodeFinder(CoreEquipmentNode eq)  throws CoreNotFoundException {
		this.eq = eq;

        List<CoreNode> children = eq.getChildren();

        for (CoreNode child : children) {
            int nodeType = child.getNodeType();
            switch (nodeType) {

                // Any exception from the child lookups or the boolean conversion leaves setpoint
                // unchanged, so a 289 child without the flag is skipped without output, unlike
                // isSetpointMicroblock, which prints the trace.
                case (289):
                    try {
                    	if (child.getExpectedChild("common_cs_pars").getExpectedChild("cs_sensornetvisible").asBoolean().getValue()) {
                            setpoint = child;
                        }
                    } catch(Exception e) {
                        // not a sensor-net visible setpoint; skip it
                    }
                    break;

                case (216):
                    // Upper-casing makes the "M$BSCHEDCS" match case-insensitive; this is the same
                    // test isScheduleMicroblock applies.
                    String definition = child.getAttribute(CoreNode.DEFINITION).toUpperCase();
                    if(definition.contains("M$BSCHEDCS")) {
                    	schedule = child;                    	
                    }
                    break;

                case (287):
                    if (isZoneTempMicroblock(child)) {
                    	zone =child;
                    }
                    break;

                default:
            }
        }

        // The checks run zone, then setpoint, then schedule, so when several are missing the
        // message names only the first.
        if (zone == null) {
        	throw new CoreNotFoundException ("No Zone Temp microblock in " + eq);        	
        }
        if (setpoint == null) {
        	throw new CoreNotFoundException ("No setpoint microblock in " + eq);        	
        }
        if (schedule == null) {
        	throw new CoreNotFoundException ("No schedule microblock in " + eq);        	
        }
	}
	
	public CoreNode getZoneTemp() {
		return zone;
	}
	public CoreNode getSetpoint(){
		return setpoint;
	}
	public CoreNode getSchedule() {
		return schedule;
	}
	
    public boolean isTloSupported() {
        // TLO support depends only on whether the schedule node has a child named TLO_Increment.
        return schedule.hasChild("TLO_Increment");
    }

    /* use_ext_ctrl_wire_input: the setpoint must have this flag set to get access to external scheduling.
    * Note, this method will return false if the flag is not present, so should not be used alone to TEST
    * for the presence of ext_control_wire_input
    */
    public boolean isExternalSchedulingPossible() {
        try {
            String value = setpoint.evalToNode("option_present_flags/use_ext_ctrl_wire_input").getValueString();
            return "true".equals(value);
        } catch (CoreExpressionException e) {
            return false;
        }
    }

    /* determine if the setpoint adjust limit is obtained from an input */
    public boolean isSetpointUsingInputForAdjustLimit() {
        try {
            String value = setpoint.evalToNode("option_present_flags/ext_setpt_adjust_limit").getValueString();
            return "true".equals(value);
        } catch (CoreExpressionException e) {
            return false;
        }
    }

    public String getSetpointAdjustLimitPath() {
        // If ext_setpt_adjust_limit evaluates to "true" the path is "act_setpt_adjust_lim"; when
        // it is "false", absent or unevaluable the path is "common_cs_pars/setpt_adj_limit".
        return isSetpointUsingInputForAdjustLimit()?"act_setpt_adjust_lim":"common_cs_pars/setpt_adj_limit";
    }

    public boolean isZoneTempMicroblock(CoreNode mb) {
        // The type test comes first, so the tagged_data_type lookup runs only on type 287 nodes,
        // and the value must equal the string "1" exactly.
        return (mb.getNodeType() == 287 && "1".equals(mb.getExpectedChild("tagged_data_type").getValueString()));
    }

    public boolean isScheduleMicroblock(CoreNode mb) {
        boolean retVal = false;
        if (mb.getNodeType() == 216) {
            String definition = mb.getAttribute(CoreNode.DEFINITION).toUpperCase();
            retVal = definition.contains("M$BSCHEDCS");
        }
        return retVal;
    }

    public boolean isSetpointMicroblock(CoreNode mb) {
        boolean retVal = false;
        try {
            // The && short-circuits, so non-289 nodes never reach the child lookups; a failed
            // lookup prints its trace and leaves the result false.
            retVal = (mb.getNodeType() == 289 &&
                mb.getExpectedChild("common_cs_pars").getExpectedChild("cs_sensornetvisible").asBoolean().getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

}
