/*
 * Answers REQSTATUS polls with a RESP_STATUS XML element describing the field connection. For IP
 * discovery it reports the connection state. For R-Net it also reports the listener's current tree
 * location and its display path, plus a warning when the network is denied. Labels come from two
 * localized property resources built from the operator's locale in the constructor. One
 * CoreDataSession is held for the registrant's life: it is opened in the constructor, opened
 * lazily on an R-Net poll if that failed, and closed by close.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.fieldassistant.rnetlistener.RnetListener;
import com.callazo.green.fieldassistant.rnetlistener.RnetState;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryDataAccessLayer;
import com.callazo.green.web.discovery.bacnet.DiscoveryDataAttribute;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.List;

public class RnetRegistrant extends Registrant
{
	private final static CJTrace trace = new CJTrace(RnetRegistrant.class);


	private PropertyResource ebText;
	private PropertyResource staticText;

	/**
	 * Null until an open succeeds; shared by status requests and getDisplayPath.
	 */
	CoreDataSession cds;

	public RnetRegistrant(WebBrowserSession wbs)
	{
		super(wbs);
        // get the user's locale and setup the localized text resource
        ebText = new PropertyResource(wbs.getOperator().getUserLocale(), "equipmentbuilder-interface");
        staticText = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
		try
		{
			cds = CoreDataSession.open();
		}
		catch (CoreDatabaseException e)
		{
			// the session is opened again on the next status request
		}
	}


	@Override
	public List process(MessagePayload requestPayload)
	{
		// Only a REQSTATUS request adds an element, so any other local name gets an empty list.
		List messagePayloads = new ArrayList();

		String requestName = requestPayload.getContentRoot().getQName().getName();

		if(requestName.equals("REQSTATUS"))
		{
			SimpleXmlStringPayload response = getRnetStatusResponse();
			if(response != null)
			{
				messagePayloads.add(response);
			}
		}

		return messagePayloads;
	}

	/**
	 * Produces one of three shapes: IP status with empty location attributes, R-Net status with
	 * location, jump path and warning, or an R-Net No_Connection element when the service or
	 * database fails.
	 */
	private SimpleXmlStringPayload getRnetStatusResponse()
	{
		String stateStr;
		Connection connection;

		if(!DiscoveryUtility.isUsingRnet())
		{
			// The state text is the radio-button label and a colon followed by the localized
			// state, e.g. the ip-radio-button text then Connected.
			stateStr = ebText.lookup("ip-radio-button") + ": ";

			try
			{
				connection = DiscoveryUtility.findConnectedConnection();

				Connection.State state = connection.getState();

				if(connection.getState() == Connection.CONNECTED)
				{
					stateStr += staticText.lookup("Connected");
				}
				else
				{
					// Any non-connected state other than CONNECTION_FAILED reads as Not_Connected.
					if(state == Connection.CONNECTION_FAILED)
					{
						stateStr += staticText.lookup("Connection_Failed");
					}
					else
					{
						stateStr += staticText.lookup("Not_Connected");
					}

				}
			}
			catch (ConnectionException e)
			{
				// A ConnectionException from the lookup is reported as No_Connection rather than
				// propagated.
				stateStr += staticText.lookup("No_Connection");
			}

			return new SimpleXmlStringPayload("<RESP_STATUS " +
					"state=\"" + CJIO.xml(stateStr) + "\" " +
					"location=\"\" jumplocation=\"\"/>");
		}

		// If we got this far, we are using R-Net
		try
		{
			// Retries the open that may have failed in the constructor; a new failure falls to the
			// catch below.
			if (cds == null)
				cds = CoreDataSession.open();
			RnetListener listener = RnetListener.getInstance();

			stateStr = ebText.lookup("rnet-radio-button") + ": ";
			String locationStr = "";
			String jumpStr = "";
			String warning = "";
			// No current location leaves location and jumplocation empty.
			CoreNode jumpNode = getRnetTreeLocation(cds);
			if (jumpNode != null)
			{
				locationStr = getDisplayPath(jumpNode);
				// Escaped here, so it goes into the XML below without a second CJIO.xml call.
				jumpStr = CJIO.xml(jumpNode.getPath());
			}

			// States other than the five checked below all read as Connected.
			RnetState.States state = listener.getCurrentState().toState();
			if (trace.verbose) trace.info("Rnet connection state is " + state.toString());
			if (state == RnetState.States.LOCATION_LOOKUP)
				stateStr += staticText.lookup("Connecting");
			else if (state == RnetState.States.NOT_CONNECTED)
				stateStr += staticText.lookup("Not_Connected");
			else if (state == RnetState.States.DISABLED)
				stateStr += staticText.lookup("Disabled");
			else if (state == RnetState.States.DENIED)
			{
				String databaseNetwork = null;
				try
				{
					// The database's discovered network number is shown beside the listener host's
					// network; if none is found it becomes an empty string.
					databaseNetwork = String.valueOf(DiscoveryUtility.getDiscoveredNetwork(cds).getNetworkNumber());
				}
				catch (CoreNotFoundException e)
				{
					databaseNetwork = ""; 
				}
				stateStr += staticText.lookup("Wrong_Network");
				locationStr = staticText.lookup("Wrong_Network_Details");
				warning = staticText.lookup("Wrong_Network_Instructions",
                                                            new String[] { String.valueOf(listener.getCurrentHost().getNetwork()), databaseNetwork });
			}
			else if (state == RnetState.States.UNSUPPORTED)
				stateStr += staticText.lookup("Unsupported_Device");
			else
				stateStr += staticText.lookup("Connected");

			return new SimpleXmlStringPayload("<RESP_STATUS " +
							"state=\"" + CJIO.xml(stateStr) + "\" " +
							"location=\"" + CJIO.xml(locationStr) + "\" " +
							"jumplocation=\"" + jumpStr + "\" " +
							"warning=\"" + CJIO.xml(warning) + "\"/>");

		}
		catch (CJServiceException | CoreDatabaseException e)
		{
			// The label is rebuilt because stateStr may be partly built when the exception is
			// thrown.
			stateStr = ebText.lookup("rnet-radio-button") + ": ";
			stateStr += staticText.lookup("No_Connection");

			return new SimpleXmlStringPayload("<RESP_STATUS " +
					"state=\"" + CJIO.xml(stateStr) + "\" " +
					"location=\"\" jumplocation=\"\" />");
		}
	}


	private String getDisplayPath(CoreNode rnetLocation)
	{
		try
		{
			BacnetDiscoveryDataAccessLayer dataLayer = new BacnetDiscoveryDataAccessLayer(cds);
			DataEntry entry = dataLayer.queryById(rnetLocation.getDbidObject());
			// The display path is an attribute of the discovery record for the node's database id;
			// any CJException gives an empty path.
			return (String)entry.getAttribute(DiscoveryDataAttribute.DisplayPath.attr());
		}
		catch (CJException e)
		{
			return "";
		}
	}


	/**
	 * Static, taking the session as a parameter; returns null when the listener has no location or
	 * the service or node lookup fails.
	 */
	public static CoreNode getRnetTreeLocation(CoreDataSession cds)
	{
		try {
			RnetListener listener = RnetListener.getInstance();

			Long locDbid = listener.getCurrentLocation();

			if (locDbid == null)
				return null;

			CoreNode currentRnetLocation = cds.getNode(locDbid);

			// A hardware device maps to its first equipment node, e.g. a device with two equipment
			// entries jumps to entry 0; a device with none is returned itself.
			if(currentRnetLocation instanceof CoreHWDevice)
			{
				List equipment = ((CoreHWDevice)currentRnetLocation).getEquipment(false, false);

				if(equipment.size() > 0)
				{
					return (CoreNode)equipment.get(0);
				}
			}

			return currentRnetLocation;

		}
		catch (CJServiceException e)
		{

		}
		catch (CoreNotFoundException ex)
		{

		}

		return null;
	}


	@Override
	public void close()
	{
		// cds is null when every open failed, so there is nothing to close.
		if (cds != null)
			cds.close();
	}
}
