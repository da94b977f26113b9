/*
 * Read-only value binder that reports on the connection named by the association node's reference
 * name. Depending on valueType, it returns a localized state text, the raw state string or the
 * user count. getValue looks the connection up in ConnectionManager, reports "Design_Mode" while
 * the manager is not initialized, and reports the stopped state if anything fails. For the display
 * type, getState translates a key through a StaticText PropertyResource that is built on the first
 * call and reused afterwards.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.util.Locale;

public class ConnectionStateValueBinder extends ValueBinder
{
    /**
     * Selects what getValue returns; stays the display state when the constructor gets no
     * parameters.
     */
    int valueType = TYPE_DISPLAY_STATE;
    PropertyResource propResource = null;

    public static final int TYPE_DISPLAY_STATE = 0;
    public static final int TYPE_STATE = 1;
    public static final int TYPE_USERS = 2;

    public ConnectionStateValueBinder(String[] params)
    {
        // Only the first parameter is read; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of the constructor.
        if (params != null && params.length > 0)
            valueType = Integer.parseInt(params[0]);
    }

    public ConnectionStateValueBinder(int valueType)
    {
        this.valueType = valueType;
    }

    /**
     * Writes are ignored because the value is always derived from the live connection.
     */
    public void setValue(Association assoc, String value)
    {
    }

    public String getValue(Association assoc) throws CoreExpressionException
    {
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        if(ConnectionManager.isInitialized())
        {
            try
            {
                Connection connection = ConnectionManager.getConnection(coreAssoc.getNode().getReferenceName());
                if (valueType == TYPE_USERS)
                {
                    // A missing connection gives an empty string for the user count rather than
                    // "0".
                    if (connection == null)
                        return "";
                    return connection.getUserCount()+"";
                }
                return getConnectionStateStringFromConnection(coreAssoc, connection);          
            }
            catch(Throwable ce)
            {
                // Any Throwable during lookup falls back to the STOPPED state string, which
                // getState localizes only for the display type.
                return getState(coreAssoc, Connection.STOPPED.toString());
            }
        }
        else
            return getState(coreAssoc, "Design_Mode");
    }

    private String getConnectionStateStringFromConnection(CoreAssociation assoc, Connection connection)
    {
        Connection.State connectionState = null;
        String state = null;

        // A null connection counts as stopped, so the display and raw types still produce a value.
        if (connection == null)
            connectionState = Connection.STOPPED;
        else
            connectionState = connection.getState();

        if (valueType == TYPE_DISPLAY_STATE)
        {
            // The display type translates the state's key through getState, while TYPE_STATE
            // returns the state's toString unchanged.
            String stateKey = connectionState.getKey();
            state = getState(assoc, stateKey);
        }
        else
            state = connectionState.toString();

        return state;
    }

    private String getState(CoreAssociation assoc, String state)
    {
        if (valueType == TYPE_DISPLAY_STATE)
        {
            // The resource is built once from the operator locale of the first association seen
            // and is reused for every later association on this binder.
            if (propResource == null)
            {
                Locale userLocale = assoc.getNode().getSession().getOperator().getUserLocale();
                propResource = new PropertyResource(userLocale, "StaticText");
            }
            String text = propResource.lookup(state);
            // An untranslated key shows up marked, for example "Design_Mode" without an entry
            // becomes "??Design_Mode??".
            if (text == null)
                text = "??" + state + "??";
            return text;
        }
        else
            return state;
    }

}
