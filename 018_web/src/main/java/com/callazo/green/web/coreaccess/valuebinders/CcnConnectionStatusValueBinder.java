/*
 * Produces a status string for a CCN connection by asking a connection manager whether it is
 * connecting or valid, and a gateway integrator whether the current session is downloading. The
 * constructor builds both helpers and a locale-specific text resource from the user session.
 * getValue checks the states in a fixed priority, and hasChanged compares that result with the
 * association's last value, so polling hasChanged shows when the displayed status should be
 * refreshed.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.ccn.IvuIntegrator;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ccn.autodiscovery.ccnweb2.CcnWeb2ConnectionManager;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * Reports the state of the CCN connection: downloading, connecting, disconnected or connected.
 */
public class CcnConnectionStatusValueBinder extends ValueBinder implements NoCoreNodeValueBinder
{
	private boolean isValid=true;
	private boolean isConnecting=false;
	private com.callazo.green.web.ccn.autodiscovery.ccnweb2.CcnWeb2ConnectionManager manager;
	private IvuIntegrator gateway;
	private CoreDataSession session;

	PropertyResource propertyResource = null;

	public static final String KEY_CONNECTED = "connected";

	public CcnConnectionStatusValueBinder(Connection connection, UserSession us)
	{
		manager = new com.callazo.green.web.ccn.autodiscovery.ccnweb2.CcnWeb2ConnectionManager(connection);
		session = us.getCurrentLocation().getSession();
		try
		{
			// If locating the gateway throws CJException, the exception is swallowed and gateway
			// stays null, so isDownloading reports false instead of construction failing.
			gateway = new IvuIntegrator(CcnGatewaySettings.findCcnGatewayInBNet(session));
		}
		catch (CJException e)
		{}
		propertyResource = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");
	}

	public void setValue(Association assoc, String value) throws CJException
	{
	}

	public String getValue(Association assoc) 
	{
		// The order sets the priority: downloading beats connecting, and connecting beats
		// disconnected. Only when none holds is the untranslated KEY_CONNECTED returned, while
		// every other state comes back as localized text.
		if (isDownloading())
			return propertyResource.lookup("Ccn_gateway_downloading") ;
		if (isConnecting())
			return propertyResource.lookup("Ccn_Connection_connecting") ;
		if (isDisconnected())
			return propertyResource.lookup("Ccn_Connection_disconnected") ;
		return KEY_CONNECTED;
	}

	public void setupAssociation(Association assoc)
	{
		((SingleValuedAssociation)assoc).setValueType((short) 8);
	}

	public boolean hasChanged(Association assoc, boolean pollForUpdates)
	{
		String value = getValue(assoc);
		String lastValue = ((SingleValuedAssociation)assoc).getLastValue();
		return (value == null && lastValue != null) || !value.equals(lastValue);
	}

	public boolean isConnected()
	{
		return !(isDownloading()) && manager.isValid();
	}

	public boolean isDisconnected()
	{
		return !manager.isValid() && !isConnecting();
	}

	public boolean isConnecting()
	{
		return manager.isConnecting();
	}

	public boolean isDownloading()
	{
		return gateway != null && gateway.isDownloading(session);
	}
}
