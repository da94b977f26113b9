package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DisplayBACnetMicroblockAdapter;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * A GlobalAnyTypeValueBinder value binder is used by the Microblock Global property sheet to access the primitive
 * values of a CCMB. All operations will be performed on the point microblock children of the CCMB.
 */
public class GlobalAnyTypeValueBinder
        extends ValueBinder
        implements NoCoreNodeValueBinder, SetDefinitionNodeSupplier {

    private DisplayBACnetMicroblockAdapter mbadapter;
    private boolean isInconsistent = false;

    /**
     * Freshening runs only while the adapter is online, and any failure is ignored. The
     * inconsistency flag is read afterwards, so it reflects the refreshed state.
     */
    public GlobalAnyTypeValueBinder(DisplayBACnetMicroblockAdapter mbadapter) {
        this.mbadapter = mbadapter;
        //only make fresh if the object is even up!
        if (mbadapter.isOnline()) {
            try {
                makeFresh();
            } catch (Exception e) {
                //Don't care if we can't make fresh
            }
        }
        isInconsistent = mbadapter.isInconsistent();
    }

    public void setValue(Association assoc, String value) throws CJException {
        // The value must parse as a short. A non-numeric string throws before any reset, which
        // leaves the inconsistency flag as it was.
        mbadapter.resetAll(Short.parseShort(value));
        isInconsistent = false; //if we were inconsistent, we are no longer
    }

    /**
     * Returns the value for the local point microblock children
     *
     * @return a String value of the primitive data type for the point microblock child, or null if inconsistent
     */
    public String getValue(Association assoc) throws CoreExpressionException {
        // While the children are inconsistent, null is returned so that no single base type is
        // shown.
        return isInconsistent == true ? null : mbadapter.getBaseDataType().toString();
    }

    public void setupAssociation(SingleValuedAssociation assoc) {
        assoc.setValueType((short) 9);
        if (mbadapter.isWriteable()) {
            assoc.setWritable();
        }
    }

    public boolean hasChanged(SingleValuedAssociation assoc, boolean pollForUpdates) {
        try {
            String value = getValue(assoc);
            // A null value always counts as changed, so an inconsistent binder reports a change on
            // every poll.
            return value == null || !value.equals(assoc.getLastValue());
        } catch (CoreExpressionException e) {
            return false;
        }
    }

    /**
     * Using the passed in <code>Association</code> object, return the <code>Set Definition</code> node for the
     * association based the property of a local microblock, which can be in another source object
     *
     * @param assoc     the <code>Association</code> object from which to retrieve the <code>Set Definition</code> node from
     * @param location  the <code>CoreNode</code> node which defines where the PageNotations are evaluated
     * @return a <code>CoreNode</code> object for the <code>Set Definition</code> of anytype
     * @throws CJPrimitiveRegistrationException
     */
    public CoreNode getSetDefinitionNode( SingleValuedAssociation assoc, CoreNode location )
        throws CJPrimitiveRegistrationException
    {
        CoreNode setDefNode = null;
        try{
            setDefNode = mbadapter.getNode().evalToNode("#CommonUI/supported_any_types");     
        }catch(CoreExpressionException e){
            // An expression failure is reported to the user and null is returned instead of an
            // exception.
            mbadapter.getNode().getSession().getUserSession().notifyUserOfError(3000, e.getMessage());
        }       
        return setDefNode; 
    }

    public SetDefinitionValueBinder getSetDefinitionValueBinder(SingleValuedAssociation assoc, CoreNode location ) 
    throws CJPrimitiveRegistrationException
    {
        return null;
    }

    public void commit(SingleValuedAssociation assoc) {
    }

    /**
     * This walks the whole subtree under the adapter node. The session is committed only if the
     * walk modified something. Walker errors go to the user rather than to the caller.
     */
    private void makeFresh() {
        GlobalAnyTypeValueBinder.MakeFreshWalker theWalker = new GlobalAnyTypeValueBinder.MakeFreshWalker();
        try {
            theWalker.start(mbadapter.getNode());
            if (mbadapter.getNode().getSession().hasModifiedNode()) //only commit if we need to
                mbadapter.getNode().getSession().commit();
        }
        catch (TreeWalkerException e) {
            mbadapter.getNode().getSession().getUserSession().notifyUserOfError(3000, e.getMessage());
        }
    }


    /**
     * Implemented from a NoCoreNodeValueBinder interface. Simply forwards on to the SingleValuedAssociation case.
     *
     * @param assoc
     */
    public void setupAssociation(Association assoc) {
        // Any other association kind is left untouched.
        if (assoc instanceof SingleValuedAssociation) {
            setupAssociation((SingleValuedAssociation) assoc);
        }
    }

    /**
     * Implemented from a NoCoreNodeValueBinder interface. Always returns false.
     */
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        return false;
    }

    /**
     * Implemented from a NoCoreNodeValueBinder interface. Simply exits.
     *
     * @param assoc
     */
    public void commit(Association assoc) {

    }


    /**
     * Visits every node under the start node and freshens only the nodes of the two listed types.
     */
    public static class MakeFreshWalker extends TreeWalker {

        public void start(CoreNode node) throws TreeWalkerException {
            super.start(node);
        }

        @Override
        protected void process(CoreNode node) throws TreeWalkerException {
            try {
                if (node.getNodeType() == 417 ||
                        node.getNodeType() == 502)  {
                    node.makeFresh(5);
                }
            } catch (CJException e) {
                // swallow. A microblock may not be fresh, but it might be.
            }
            // Children are walked whether or not this node matched or failed to freshen.
            walkChildrenList(node.getChildren());
        }
    }
}
