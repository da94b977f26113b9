/*
 * Builds the choice list for the state text of a binary or multistate object on top of
 * SetDefValueBinder. getElements marks the object as multistate when its parent has a
 * number_of_states child, which makes getKeyString shift sort keys to start at 1. getChildren
 * refreshes nodes before they are read. When the inherited lookup yields no usable entries,
 * getElements fills in numbered keys itself.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 *  Implements a set definition value binder for the state text of binary and multistate
 *  objects.  If no usable entries are found, numbered entries are added: two for binary
 *  objects, or number_of_states (starting at 1) for multistate objects.
 *
 */
public class StateTextSetDefValueBinder extends SetDefValueBinder {
    private static final CJTrace trace = new CJTrace(StateTextSetDefValueBinder.class);

    /**
     * Set to true by getElements and read by getKeyString.
     */
    boolean isMultiState = false; //used when setting the keys
    public StateTextSetDefValueBinder() {
        super(true);
    }

    /**
      * @param nullable  passed on to SetDefValueBinder
      */
    public StateTextSetDefValueBinder(boolean nullable) {
        super(nullable);
    }

    /**
     * Example: a multistate child with sort 0 yields key "1", and any other integer key is
     * returned unchanged. A value that cannot be read as an integer falls back to the attribute's
     * text.
     */
    protected String getKeyString(CoreNode node, NodeAttribute key) {
        try {
            int val = node.getIntAttribute(key);
            if (isMultiState && key == CoreNode.SORT) {
                return Integer.toString(val + 1); // node sorts are 0-(n-1)
            } else {
                return Integer.toString(val);
            }
        } catch (Throwable t) {
            return node.getAttribute(key);
        }
    }


    /**
     * With no inherited children, the node is refreshed and its children reread. A node with an
     * ACCESS attribute is refreshed as a whole; otherwise each child is refreshed. A CJException
     * is dropped and the list found so far is returned.
     */
    protected List getChildren(SetDefinitionAssociation assoc) {
        List mychildren = super.getChildren(assoc);
        CoreSetDefinitionAssociation coreAssoc = (CoreSetDefinitionAssociation) assoc;
        try {

            if (mychildren.size() == 0) {
                coreAssoc.getNode().makeFresh(0);
                mychildren = coreAssoc.getNode().getChildren();
            } else if (coreAssoc.getNode().hasAttribute(CoreNode.ACCESS)) {
                coreAssoc.getNode().makeFresh(0);
            } else {
                for (Iterator iter = mychildren.iterator(); iter.hasNext();) {
                    CoreNode child = (CoreNode) iter.next();
                    child.makeFresh(0);
                }
            }
        } catch (CJException t) {
        }
        return mychildren;
    }


    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
        CoreNode parent = null;
        // If the parent lookup fails there is nothing to base states on, so an empty map is
        // returned.
        try {
            parent = ((CoreSetDefinitionAssociation) assoc).getNode().getParent();
        } catch (CJRuntimeException nff) {
            return new LinkedHashMap();
        }

        if (parent.hasChild("number_of_states"))
            isMultiState = true;

        LinkedHashMap element = super.getElements(assoc);
        // Numbered entries are added only when the map is empty, or when its single entry has a
        // blank key or a "null " display value. That entry stays in place.
        if (element.size() <= 1 && (element.size() == 0 || (element.containsValue("null ")) || element.containsKey(""))) {
            // Work out how many states are to be shown
            int size = 2;
            // Size stays 2 for binary objects, giving keys 0 and 1. The cap of 50 applies unless
            // state_text supplies its own MAXLENGTH.
            int maxlength = 50;
            if (isMultiState) {
                size = 0;
                // The count is refreshed before reading. If number_of_states or state_text is
                // missing, the size read so far is kept.
                try {
                    CoreNode states = parent.getChild("number_of_states");
                    try {
                        states.makeFresh(0);
                    } catch (CJException cje) {
                    }
                    if (states.getValueString() != null)
                        size = Integer.parseInt(states.getValueString());

                    CoreNode state_text = parent.getChild("state_text");
                    maxlength = state_text.getIntAttribute(CoreNode.MAXLENGTH, maxlength);

                } catch (CoreNotFoundException cnff) {
                }
            }
            // Example: a number_of_states of 80 with a maxlength of 50 produces only 50 entries.
            if (size > maxlength) {
                if (trace.general)
                    trace.info("Number_Of_States was " + size + " only reading " + maxlength + " entries.  If you need more, edit the maxlength on the state_text property in mcbs.xml or on the core node itself for quick testing.");
                size = maxlength;
            }
            // Multistate keys run from 1 to size so they match the shifted sort keys from
            // getKeyString; for example, 3 states give 1, 2, 3.
            for (int i = 0; i < size; i++) {
                if (isMultiState)
                    element.put(CJIO.numToString(i + 1), CJIO.numToString(i + 1));
                else
                    element.put(CJIO.numToString(i), CJIO.numToString(i));
            }
        }
        return element;
    }
}
