/*
 * Builds the ordered key-to-label map for a privilege choice list from the set definition's child
 * nodes. It puts a localized no-privilege entry first, then adds the definitions that pass a
 * protocol filter and the inherited elementIsAllowed check. Entries are inserted in child order,
 * so the map's iteration order is the order shown.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/* A slightly modified version of SetDefValueBinder.
 * The first element has the empty ("") key and shows "No Privilege Required",
 * and definitions restricted to a protocol are only listed when that
 * protocol is supported by the product.
 */
public class PrivilegeSetDefValueBinder extends SetDefValueBinder
{
    @Override
    public LinkedHashMap getElements(SetDefinitionAssociation assoc)
    {
        List defs = super.getChildren(assoc);
        NodeAttribute key = getDefaultKeyAttribute();
        NodeAttribute display;

        CoreNode firstChild = null;
        if ((defs != null) && (defs.size() > 0))
        {
            firstChild = (CoreNode) defs.get(0);
        }

        // The display attribute is chosen from the first child, or from null when there are no
        // definitions, and that same attribute is then read from every node.
        display = getDefaultDisplayAttribute(firstChild);

        LinkedHashMap keyValueList = new LinkedHashMap();

        // Any failure in the cast, the session chain or the resource lookup falls back to the
        // built-in English label, so the leading entry is present either way.
        try {
            Locale locale = ((CoreSetDefinitionAssociation)assoc).getNode().getSession().getOperator().getUserLocale();
            PropertyResource pr = new PropertyResource(locale, "StaticText") ;
            keyValueList.put("", pr.lookup("No_Privilege_Required"));
        }catch (Exception ex) {
            // Use default value
            keyValueList.put("","No Privilege Required");
        }
        Iterator iter = defs.iterator();
        while (iter.hasNext())
        {
            CoreNode node = (CoreNode) iter.next();
            String allowed = node.getAttribute(CoreNode.ALLOWED);
            // Nodes without the ALLOWED attribute bypass the protocol test entirely.
            if (allowed != null)  // only install it if allowed
            {
                // The node is kept only when ALLOWED names a protocol the product supports:
                // "bacnet" with BACnet enabled passes, while any other value, such as "modbus",
                // makes all three clauses true and is skipped.
                if ((!allowed.equals("bacnet") || !CJProduct.doesBACnetProtocol())  // exclude if bacnet not configured
                        && (!allowed.equals("cmnet") || !CJProduct.doesCMnetProtocol())
                        && (!allowed.equals("ccn") || !CJProduct.doesCcnProtocol()))
                {
                    continue;
                }
            }

            String nodeKey = node.getAttribute(key);
            String nodeString = node.getAttribute(display);
            // A later node with the same key replaces the earlier label but keeps the earlier
            // position in the map.
            if ((nodeKey != null) && (nodeString != null) && elementIsAllowed(nodeKey, allowedRuleString))
            {
                keyValueList.put(nodeKey, nodeString);
            }
        }
        return keyValueList;
    }
}
