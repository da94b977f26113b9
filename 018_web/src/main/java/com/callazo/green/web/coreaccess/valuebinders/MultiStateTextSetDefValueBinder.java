/*
 * Narrows the state text entries from StateTextSetDefValueBinder to those whose enable flag is
 * set. Filtering applies only when the microblock's sensornet_enable is true and it has a
 * cs_state_enable child. The no-argument constructor makes the set non-nullable.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.ArrayList;
import java.util.List;

public class MultiStateTextSetDefValueBinder extends StateTextSetDefValueBinder {
    public MultiStateTextSetDefValueBinder() {
        super(false);
    }

    public MultiStateTextSetDefValueBinder(boolean nullable) {
        super(nullable);
    }
    
    @Override
    protected List getChildren(SetDefinitionAssociation assoc) {
        List filteredChildren = new ArrayList();
        // Other association kinds get the unfiltered parent list.
        if(assoc instanceof CoreSetDefinitionAssociation){
            CoreSetDefinitionAssociation coreAssoc = (CoreSetDefinitionAssociation)assoc;
            boolean hasCSEnabled = false;
            try{
                // Checking hasChild first avoids getExpectedChild failing. Any error leaves
                // filtering off.
                if (coreAssoc.getNode().findMyMicroblock().hasChild( "sensornet_enable")){
                    hasCSEnabled = coreAssoc.getNode().findMyMicroblock().getExpectedChild( "sensornet_enable").asBoolean().getValue();
                }
            }catch(CJException e){
                hasCSEnabled = false;
            }
            boolean hasEnabledFlags = false;
            try{
                // Enable flags are consulted only when sensornet is enabled.
                if (hasCSEnabled)
                    hasEnabledFlags = coreAssoc.getNode().findMyMicroblock().hasChild( "cs_state_enable");
            }catch(CoreNotFoundException e){
                hasEnabledFlags = false;
            }
            // keep only the states whose enable flag is set
            for (Object obj: super.getChildren(assoc)) {
                CoreNode textNode = (CoreNode) obj;
                int key = textNode.getIntAttribute( CoreNode.KEY );
                // States are kept by default when no flag applies.
                boolean isEnabled = true;
                if(hasEnabledFlags){
                    try{
                        // The state key is a one-based position in the sorted flags, so key 3
                        // reads index 2. A CJException keeps the state.
                        isEnabled = coreAssoc.getNode().findMyMicroblock().getExpectedChild( "cs_state_enable").getSortedChildren().get(key - 1).asBoolean().getValue();
                    }catch(CJException e){
                        isEnabled = true;
                    }
                }
                if(isEnabled)
                    filteredChildren.add(obj);
            }
        }else{
            filteredChildren = super.getChildren(assoc);
        }
        return filteredChildren;
    }
}
