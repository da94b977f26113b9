package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.field.FieldDataSession;
import com.callazo.green.core.pagebuilders.CJDuplicateInstanceException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

import java.util.Iterator;

/**
 * A simple implementation of ValueBinder allowing a specific attribute to be set and retrieved to/from a node.
 */
public class PrimitiveValueBinder extends ValueBinder implements FieldBinder {
    private static final CJTrace trace = new CJTrace(PrimitiveValueBinder.class);

    /**
     * Calls setAttribute on the attributed named by the Association
     *
     * @param assoc the Association describing which attribute to use
     * @param value the value we wish to put into the attribute
     */
    public void setValue(Association assoc, String value){
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        try {
            // if trying to set refname of node, check for duplicate names
            if (coreAssoc.getAttribute() == CoreNode.REFERENCE_NAME) {
                validateAndSetReferenceName(coreAssoc, value);
            } else {
                coreAssoc.getNode().setAttribute(coreAssoc.getAttribute(), value);
            }
        } catch (CJDataValueException e) {
            // The attribute keeps its old value, and the user is told.
            trace.error("Attribute named " + ((CoreAssociation) assoc).getAttribute().getKey() +
                        " value not set for node at " + ((CoreAssociation) assoc).getNode().getFullPath());
            coreAssoc.getNode().getSession().getUserSession().notifyUserOfError(3000, "Value not set: " + e.getMessage());
        }
    }

    /**
     * @param assoc the Association describing which attribute to use
     * @return String value of the given attribute
     * @throws com.callazo.green.core.data.CoreExpressionException
     */
    public String getValue(Association assoc) throws CoreExpressionException {
        String value = null;

        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        try {
            // Only the VALUE attribute is read as live data. Every other attribute is read
            // straight from the node.
            if (isUploadable(coreAssoc)) {
                CoreNode node = ((CoreAssociation) assoc).getNode();
                try {
                    if (node.getSession().hasFieldDataSession() || node.getSession().hasTrendDataSession()) {
                        // The value is refreshed only when a field or trend data session exists.
                        // Otherwise the stored value string is returned as is.
                        node.makeFresh(0);
                        // An unknown value stays null.
                        if (node.isKnown()) {
                            value = node.getValueString();
                        }
                    } else {
                        value = node.getValueString();
                    }
                } catch (CJException e) {
                    // Ignore
                    value = null;
                }
                // an unknown value of a node that was never uploaded shows as empty for data type 8
                if ((value == null) && !node.getIsUploaded() && DataType.getDataType(node.getNodeType()) == 8) {
                    value = "";
                }
            } else {
                value = ((CoreAssociation) assoc).getNode().getAttribute(coreAssoc.getAttribute());

            }
        } catch (CoreNodeDeletedException e) {
            // A deleted node yields null instead of an exception.
            value = null;
            if (trace.verbose)
                trace.info("Attempted to retrieve value on deleted node, setting value to null.  Message: " + e.getMessage());
        }

        return value;
    }

    /**
     * Validates the input string when it is a new reference name
     *
     * @param assoc the Association
     * @param value the value to validate
     * @return a Details object
     */
    public ValidationDetails validate(Association assoc, String value) {
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        if (coreAssoc.getAttribute() == CoreNode.REFERENCE_NAME) {
            try {
                validateReferenceName(coreAssoc, value);
            }
            catch (CJDuplicateInstanceException de) {
                // A duplicate sibling name gives 3065, and any other rejected name gives 3044.
                return new ValidationDetails(3065, new String[]{value});
            } catch (CJDataValueException e) {
                return new ValidationDetails(3044, new String[]{value});
            }
        }
        return ValidationDetails.VALID;
    }

    /**
     * Validate that new reference named differs from old and
     * is valid and setRefName on assoc
     *
     * @param assoc - should contain a refname attribute or an error condition exists
     * @param value - value to validate and set
     */
    protected void validateAndSetReferenceName(CoreAssociation assoc, String value) throws CJDataValueException {
        // see if this is a change
        if (!assoc.getNode().getReferenceName().equalsIgnoreCase(value)) {
            validateReferenceName(assoc, value);

            assoc.getNode().setReferenceName(value);
        }
    }

    /**
     * Validates that a given reference name can be set to the given node
     *
     * @param assoc - a CoreAssociation that points to the node
     * @param value - the new reference name
     * @throws CJDataValueException
     */
    protected void validateReferenceName(CoreAssociation assoc, String value) throws CJDataValueException {
        // Format is checked first. The sibling check below is case-sensitive, unlike the change
        // test in validateAndSetReferenceName.
        RefName.validate(value);

        // now check for uniqueness at same level of name
        for (Iterator iter = assoc.getNode().getParent().getChildren().iterator(); iter.hasNext();) {
            CoreNode child = (CoreNode) iter.next();
            // The node itself is excluded by dbid, so keeping its own name is not a duplicate.
            if (child.getReferenceName().equals(value) && (child.getDbid() != assoc.getNode().getDbid())) {
                throw new CJDuplicateInstanceException("duplicate reference name: " + value);
            }
        }
    }

    public void refreshFieldValue(CoreAssociation coreAssoc, int flags, long timeToWait) throws CJException {
        if (isUploadable(coreAssoc))
            coreAssoc.getNode().makeFresh(flags, timeToWait);
    }

    /**
     * For write operations, check if node is representative of an object in field
     * devices... if it is, check to see if an upload or download of its equipment
     * is queued. If so, the value is not ready for change.
     *
     * @param coreAssoc
     * @return true if the value may be changed
     */
    public boolean isFieldValueReadyForChange(CoreAssociation coreAssoc) {
        try {
            if (isDownloadable(coreAssoc)) {
                CoreNode node = coreAssoc.getNode();
                FieldDataSession fds = node.getSession().getFieldDataSession();
                // Without a field data session there is no upload or download queue to wait on.
                if (fds == null) {
                    return true;
                }

                fds.freshnessPrecheck(node);

                NetworkStatus status = new NetworkStatus();
                CoreEquipmentNode eq = (CoreEquipmentNode) node.findMyEquipment();
                boolean busy;
                try {
                    // The task is looked up for the equipment first. If none exists, the task for
                    // the equipment's device is used.
                    busy = status.getTaskFor(eq).getWaitState().isActivelyQueued();
                } catch (NetworkTaskNotFoundException e) {
                    busy = status.getTaskFor(eq.findMyDevice()).getWaitState().isActivelyQueued();
                }
                if (busy) {
                    if (trace.detail)
                        trace.info("Equipment for " + node.getPath() + " is busy uploading or downloading");
                }
                return !busy;
            } else {
                return true;
            }
        }
        catch (CJException e) {
            // Any failure while checking counts as ready, so the write is not blocked.
            return true;
        }
    }

    private boolean isDelayMismatchCheck() {
        // The property is read on every call. Only exactly "true" turns the delayed check off.
        String disableMismatchDelay = CJProduct.getProperty("ui.disable_mismatchdelay");
        boolean delay = !"true".equals(disableMismatchDelay);
        if (trace.detail)
            trace.info("Delayed mismatch check = " + delay);
        return delay;
    }

    private boolean isUploadable(CoreAssociation coreAssoc) {
        // With the delayed check, a VALUE node counts only once uploaded or downloaded. Without
        // it, every VALUE is uploadable and nothing is downloadable.
        if (isDelayMismatchCheck())
            return ((coreAssoc.getAttribute() == CoreNode.VALUE) && (coreAssoc.getNode().getIsUploaded()));
        else
            return (coreAssoc.getAttribute() == CoreNode.VALUE);
    }

    private boolean isDownloadable(CoreAssociation coreAssoc) {
        if (isDelayMismatchCheck())
            return ((coreAssoc.getAttribute() == CoreNode.VALUE) && (coreAssoc.getNode().getIsDownloaded()));
        else
            return false;
    }
}
