package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Gives the choices of a set definition (a droplist) in order: key stored to shown text. Which
 * node attributes give the key and the text, and a rule of the keys allowed, may be set.
 */
public interface SetDefinitionValueBinder {

    /**
     * @return the choices, key to shown text, in the order shown
     */
    LinkedHashMap getElements(SetDefinitionAssociation assoc);

    List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc);

    /**
     * @return the expression the set definition of the given association is registered under
     */
    String getSetDefinitionExpression(SingleValuedAssociation assoc);

    NodeAttribute getAttributeForKey();

    void setAttributeForKey(NodeAttribute attributeForKey);

    NodeAttribute getAttributeForDisplay();

    void setAttributeForDisplay(NodeAttribute attributeForDisplay);

    String getAllowedRuleString();

    void setAllowedRuleString(String allowedRuleString);
}
