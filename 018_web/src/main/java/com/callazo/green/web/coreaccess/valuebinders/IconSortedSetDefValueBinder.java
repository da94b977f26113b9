/*
 * Builds an ordered map from icon image name to display name, covering every available equipment
 * icon in the order the utility returns them. The definition's alternate icon is added as well if
 * it is not among the standard ones. getElements returns this one map on every call.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class IconSortedSetDefValueBinder extends SetDefValueBinder {
    LinkedHashMap linkMap = new LinkedHashMap();
    
    public IconSortedSetDefValueBinder(CoreEquipmentNode equNode) {
        boolean found=false;

        List equipmentIcons = EquipmentIconUtility.getAvailableEquipmentIcons();
        String value = null;
        try{
            // If no definition node is found, value stays null and no extra entry is added.
            value = equNode.findMyDefNode().getAttribute(CoreNode.ALT_ICON);
        }catch(CoreNotFoundException e) { }
        for (Iterator iterator = equipmentIcons.iterator(); iterator.hasNext();) {
            EquipmentIconUtility.EquipmentIcon equipmentIcon = (EquipmentIconUtility.EquipmentIcon) iterator.next();
            String name = equipmentIcon.getImageName();
            linkMap.put(name, equipmentIcon.getDisplayName());
            // found records whether the definition's icon is already a standard one.
            if (name.equals(value))
                found = true;
        }

        // keep a non-standard icon of the definition in the list
        if(!found && value != null) {
            String displayValue = "";
            try {
                GcpFile gcpFile = new GcpFile(equNode.getGCPDefinition());
                displayValue = gcpFile.getIconDisplayName();
            }catch(CJException e){
                // If the GCP definition cannot be read, the entry still appears, with an empty
                // display name.
                displayValue="";
            }
            // The map keeps insertion order, so the non-standard icon is listed last.
            linkMap.put(value, displayValue);
        }
        
    }
    
    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
        return linkMap;
    }
}
