package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

/**
 * The PathToDbId ValueBinder is used to allow a DbId to be set into a property whose
 * value is stored as a pathname. Whether a dbid or the path is sent to and
 * received from the browser is chosen by sendWhat and receiveWhat.
 */
public class PathToDbId extends ValueBinder {

    /**
     * Selectors for sendWhat and receiveWhat. Any sendWhat other than VALUE_TYPE_PATH sends a
     * dbid. Any receiveWhat other than VALUE_TYPE_DBID stores the value as given.
     */
    public static final int VALUE_TYPE_DBID = 0;
    public static final int VALUE_TYPE_PATH = 1;

    private int sendWhat;
    private int receiveWhat;

    public PathToDbId(int sendWhat, int receiveWhat) {
        this.sendWhat = sendWhat;
        this.receiveWhat = receiveWhat;
    }

    public PathToDbId() {
        this.sendWhat = VALUE_TYPE_DBID;
        this.receiveWhat = VALUE_TYPE_DBID;
    }

    /**
     * @param assoc - the Association describing which attribute to use
     * @return - the stored path, or the dbid of the node it resolves to
     * @throws com.callazo.green.core.data.CoreExpressionException
     */
    public String getValue(Association assoc) throws CoreExpressionException {
        CoreAssociation coreAssoc = (CoreAssociation)assoc;

        if (sendWhat == VALUE_TYPE_PATH) {
            // send the value stored (pathname)
            return coreAssoc.getNode().getAttribute(coreAssoc.getAttribute());
        }
        else {
            // resolve the stored pathname to the dbid of its node
            CoreNode.ExpInfo expInfo = coreAssoc.getNode().evalToExpInfo(coreAssoc.getNode().getAttribute(coreAssoc.getAttribute()));
            // The dbid is sent as a decimal string.
            return "" + expInfo.node.getDbid();
        }
    }

    /**
     * @param assoc - the Association describing which attribute to use
     * @param value - String value of the given attribute
     */
    public void setValue(Association assoc, String value) {
        CoreAssociation coreAssoc = (CoreAssociation)assoc;
        try {
            // should get value from the browser as dbid
            if (receiveWhat == VALUE_TYPE_DBID) {
                // A null or non-numeric value throws NumberFormatException, which is not caught
                // here.
                Long dbId = new Long(value);
                CoreNode node = coreAssoc.getNode().getSession().getNode(dbId);
                // The full path of the node is stored, not the dbid.
                coreAssoc.getNode().setAttribute(coreAssoc.getAttribute(), node.getFullPath());
            } // the value received is already a path, store it as is
            else {
                coreAssoc.getNode().setAttribute(coreAssoc.getAttribute(), value);
            }
        } catch (CoreNotFoundException ex) {
            // A dbid that names no node becomes a runtime exception carrying the value.
            throw new CJRuntimeException("DbId '" + value + "' not found");
        } catch (CJDataValueException ex) {
            throw new CJRuntimeException("Cannot set primID \"" + assoc.getId() + "\": " + ex.toString()
                                         + ". Attribute = " + coreAssoc.getAttribute());
        }
    }

    public boolean canWrite(boolean canWriteFlag) {
        return canWriteFlag;
    }   
}
