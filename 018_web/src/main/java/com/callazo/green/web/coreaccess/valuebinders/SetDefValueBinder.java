/*
 * Builds the ordered key-to-text choices of a set definition from the children of its node.
 * getElements puts the empty choice first for a nullable set and picks the key and display
 * attributes once: the fields when set, otherwise the sort index and the display name. It then
 * adds each child whose key and text are both non-null and pass elementIsAllowed, and
 * getKeyValuePairs copies that map into a list. The protected methods let a subclass change where
 * the children, the attributes and the key strings come from.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The choices of a set definition node: one per child, in the children's order, keyed by the key
 * attribute (the child's sort index unless set) and shown by the display attribute (the display
 * name unless set). A nullable set starts with the empty choice. The allowed-keys rule, a
 * comma-separated list of keys and ranges of numbers ("0,2,5-9"), drops the other keys.
 */
public class SetDefValueBinder implements SetDefinitionValueBinder {

    protected NodeAttribute attributeForKey;
    protected NodeAttribute attributeForDisplay;
    protected String allowedRuleString;
    protected final boolean nullable;

    public SetDefValueBinder() {
        this(false);
    }

    public SetDefValueBinder(boolean nullable) {
        this.nullable = nullable;
    }

    public SetDefValueBinder(NodeAttribute attributeForKey, NodeAttribute attributeForDisplay, String allowedRuleString) {
        this(false);
        this.attributeForKey = attributeForKey;
        this.attributeForDisplay = attributeForDisplay;
        this.allowedRuleString = allowedRuleString;
    }

    /**
     * @return the children of the set definition node
     */
    protected List getChildren(SetDefinitionAssociation assoc) {
        // Expects a CoreSetDefinitionAssociation, and copies the children into a new list that
        // getElements then indexes into.
        return new ArrayList<CoreNode>(((CoreSetDefinitionAssociation) assoc).getNode().getChildren());
    }

    protected NodeAttribute getDefaultKeyAttribute() {
        return attributeForKey != null ? attributeForKey : CoreNode.SORT;
    }

    /**
     * @param firstChild the first choice node (may be null)
     */
    protected NodeAttribute getDefaultDisplayAttribute(CoreNode firstChild) {
        return attributeForDisplay != null ? attributeForDisplay : CoreNode.DISPLAY_NAME;
    }

    protected String getKeyString(CoreNode node, NodeAttribute key) {
        return node.getAttribute(key);
    }

    /**
     * @return whether the key passes the rule (any key passes an empty rule)
     */
    protected boolean elementIsAllowed(String key, String rule) {
        if (rule == null || rule.trim().length() == 0) {
            return true;
        }
        for (String part : rule.split(",")) {
            part = part.trim();
            // The dash is searched from the second character, so a leading minus as in "-5" makes
            // a single key, not a range. "-5-3" is the range from -5 to 3.
            int dash = part.indexOf('-', 1);
            if (dash > 0) {
                try {
                    // Range ends are inclusive and compared as numbers, so keys "7" and "07" both
                    // pass "5-9". A key or bound that is not a number makes only that part fail,
                    // and the loop moves on.
                    double value = Double.parseDouble(key);
                    if (value >= Double.parseDouble(part.substring(0, dash).trim())
                            && value <= Double.parseDouble(part.substring(dash + 1).trim())) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // not a number: not in the range
                }
            } else if (part.equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
        LinkedHashMap<String, String> elements = new LinkedHashMap<String, String>();
        // The empty key goes in first, so the blank choice is shown at the top. A child whose key
        // is empty would replace its text but keep this position.
        if (nullable) {
            elements.put("", "");
        }
        List children = getChildren(assoc);
        NodeAttribute key = getDefaultKeyAttribute();
        // The display attribute is chosen once, from the first child, and is used for all the
        // children.
        NodeAttribute display = getDefaultDisplayAttribute(children.isEmpty() ? null : (CoreNode) children.get(0));
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            CoreNode node = (CoreNode) iter.next();
            String nodeKey = getKeyString(node, key);
            String nodeText = node.getAttribute(display);
            // A child that lacks either attribute is dropped. A later child with a key already
            // present overwrites the text but keeps the place of the first one.
            if (nodeKey != null && nodeText != null && elementIsAllowed(nodeKey, allowedRuleString)) {
                elements.put(nodeKey, nodeText);
            }
        }
        return elements;
    }

    @Override
    public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc) {
        List<SetDefinitionEntry> entries = new ArrayList<SetDefinitionEntry>();
        for (Object o : getElements(setDefAssoc).entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            entries.add(new SetDefinitionEntry((String) entry.getKey(), (String) entry.getValue()));
        }
        return entries;
    }

    @Override
    public String getSetDefinitionExpression(SingleValuedAssociation assoc) {
        // The expression depends only on the association's id, so id 12 gives "setdef_12".
        return "setdef_" + assoc.getId();
    }

    @Override
    public NodeAttribute getAttributeForKey() {
        return attributeForKey;
    }

    @Override
    public void setAttributeForKey(NodeAttribute attributeForKey) {
        this.attributeForKey = attributeForKey;
    }

    @Override
    public NodeAttribute getAttributeForDisplay() {
        return attributeForDisplay;
    }

    @Override
    public void setAttributeForDisplay(NodeAttribute attributeForDisplay) {
        this.attributeForDisplay = attributeForDisplay;
    }

    @Override
    public String getAllowedRuleString() {
        return allowedRuleString;
    }

    @Override
    public void setAllowedRuleString(String allowedRuleString) {
        this.allowedRuleString = allowedRuleString;
    }
}
