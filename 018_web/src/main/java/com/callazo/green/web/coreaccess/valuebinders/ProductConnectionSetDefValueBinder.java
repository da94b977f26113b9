/*
 * Narrows the inherited set-definition children to connection definitions whose protocols the
 * product supports. A definition is dropped when its reference name contains "ccn" or "cmnet" and
 * that protocol is switched off.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.ArrayList;
import java.util.List;

public class ProductConnectionSetDefValueBinder extends SetDefValueBinder
{
    /* (non-Javadoc)
     * @see com.callazo.green.web.coreaccess.valuebinders.SetDefValueBinder#getChildren(com.callazo.green.web.coreaccess.SetDefinitionAssociation)
     */
    @Override
    final protected List getChildren(SetDefinitionAssociation assoc)
    {
        List children = super.getChildren(assoc);
        // Filtering is done on a copy, so the inherited list is left unchanged.
        List newChildren = new ArrayList(children);

        filterChildren(children, newChildren);

        return newChildren;
    }

    private void filterChildren(List<CoreNode> list, List<CoreNode> newList)
    {
        // new_i tracks where list element i now sits in the copy and advances only for kept nodes;
        // for example, [a, ccn1, b] with CCN off removes index 1 and leaves [a, b].
        int new_i = 0;

        for (int i = 0; i < list.size(); i++)
        {
            CoreNode connectionDef = list.get(i);

            if (doFilterOnNode(connectionDef))
            {
                newList.remove(new_i);
            }
            else
            {
                new_i++;
            }
        }
    }

    private boolean doFilterOnNode(CoreNode connectionDef)
    {
        // This is a substring match, so any reference name containing "ccn" or "cmnet" anywhere
        // counts.
        return (!CoreProduct.doesCcnProtocol()
                && (connectionDef.getReferenceName().indexOf("ccn") >= 0))
                || (!CoreProduct.doesCMnetProtocol()
                        && (connectionDef.getReferenceName().indexOf("cmnet") >= 0));
    }
}
