/*
 * Extends the superclass's set-definition element list with one entry per node that uses the set
 * definition. Each entry is keyed by the node's value string and shows the node's alternate
 * display name. Existing keys are never overwritten, so superclass entries win, and the
 * LinkedHashMap keeps them ahead of the added ones.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdditiveSetDefinitionValueBinder extends SetDefValueBinder implements SetDefinitionValueBinder {

    @Override
    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
        LinkedHashMap keyValueList = super.getElements(assoc);

        // add the value and display name of each node using this set definition,
        // skipping values that the superclass already returned

        Map users = assoc.getWhoUses();
        Iterator<CoreNode> userIt = users.keySet().iterator();
        while (userIt.hasNext()) {
            // The users map is keyed by CoreNode, but the node used comes from the CoreAssociation
            // stored as its value.
            CoreAssociation userAssoc = (CoreAssociation) users.get(userIt.next());
            CoreNode usingNode = userAssoc.getNode();

            String altValue = usingNode.getValueString();
            // A node with no alternate display name contributes an empty string as its display
            // text.
            String altDisplayName = usingNode.getAttribute(CoreNode.ALT_DISPLAY_NAME, "");

            // This check also removes duplicates among users, so when two users share a value
            // string the first one iterated keeps its display name.
            if (!keyValueList.containsKey(altValue)) {
                keyValueList.put(altValue, altDisplayName);
            }
        }        

        return keyValueList;

    }


}
