/*
 * Builds JavaScript source that declares one Icon variable per available equipment icon, and a
 * comma-separated list of their toIconHelper() calls. setCurrentLocation records the alternate
 * icon of a location's definition node. createIconVars then fills iconVarsMap once, writing any
 * missing icon file through Icon and adding the recorded icon when the equipment list lacks it.
 * Both getters read that shared map, so setCurrentLocation must run before the first getter call
 * for its icon to be included.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.Icon;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsIconHelperBean {
    private final static CJTrace trace = new CJTrace(JsIconHelperBean.class);
    /**
     * Maps icon name to URL. Insertion order makes getIconVars and getIconList list icons in the
     * same order, and a repeated name keeps a single entry.
     */
    private Map<String, String> iconVarsMap = new LinkedHashMap<String, String>();
    private String value;

    public void setCurrentLocation(CoreNode location)
    {
        // On CoreNotFoundException, value keeps whatever it held before, which may be null.
        try
        {
            value = location.findMyDefNode().getAttribute(CoreNode.ALT_ICON);
        }
        catch (CoreNotFoundException e)
        {
            //just eat it.
        }
    }


    public String getIconVars() {
        StringBuffer iconVarsBuff = new StringBuffer();

        createIconVars();

        for (Map.Entry<String,String> e : iconVarsMap.entrySet())
        {
            // For a key "pump.gif" with URL u this emits "   var pump = new
            // Icon('pump.gif',null,'u',null,'',16,16);" followed by CRLF.
            iconVarsBuff.append("   var ").append(removeExtn(e.getKey())).append(" = new Icon('")
                    .append(e.getKey()).append("',null,'").append(e.getValue()).append("',null,'',")
                    .append("16").append(",").append("16").append(");\r\n");
        }

        return iconVarsBuff.toString();
    }

    private String removeExtn(String name) {
        // Only the last dot counts, so "a.b.png" becomes "a.b". A name without a dot is returned
        // whole.
        int index = name.lastIndexOf('.');

        if (index >= 0) {
            return name.substring(0, index);
        }
        return name;
    }

    public String getIconList(){
        createIconVars();
        StringBuffer iconListBuffer = new StringBuffer();

        for (Map.Entry<String,String> e: iconVarsMap.entrySet()) {
            // The separator is added only once the buffer is non-empty, giving for example
            // "pump.toIconHelper(),fan.toIconHelper()".
            iconListBuffer.append(iconListBuffer.length() > 0 ? "," : "").append(removeExtn(e.getKey())).append(".toIconHelper()");
        }
        return iconListBuffer.toString();
    }

    private void createIconVars()
    {
        boolean found = false;

        // The map is filled only while it is empty, so later calls reuse it and a later
        // setCurrentLocation no longer changes the output.
        if (iconVarsMap.size() == 0) {
            List<EquipmentIconUtility.EquipmentIcon> equipIcons =  EquipmentIconUtility.getAvailableEquipmentIcons();

            Icon.checkForDefaultIcons();

            for (EquipmentIconUtility.EquipmentIcon iconElement : equipIcons){

                String name = iconElement.getImageName();

                if (!Icon.hasAltIconFile(name)) {
                    Icon.createAltIconFile(name, iconElement.getImage());
                }
                iconVarsMap.put(name, Icon.getAltIconUrl(name));

                if (name.equals(value))
                     found = true;
            }

            // make sure the current location's icon is always offered
            if ( !found && value != null)
                iconVarsMap.put(value, Icon.getAltIconUrl(value));
        }
    }

}
