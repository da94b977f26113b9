package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.ccn.SetupPageContext;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionInitializationException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.ajax.payload.JscriptResponsePayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.ccn.autodiscovery.ccnweb2.CcnWeb2ConnectionManager;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.List;

/**
 * This registrant is used by pages that perform ccn operations to process and respond to the request.
 *
 */
public class CcnAddressChangeRegistrant extends CjxRegistrant
{
    private static final CJTrace trace = new CJTrace(CcnAddressChangeRegistrant.class);

    String findGatewayMessage = "";
    boolean gatewayFound = isGatewayInSystem();


    /**
     * Constructs an instance of the registrant using the Web Browser Session passed in
     * @param wbs - Web Browser Session
     */
    public CcnAddressChangeRegistrant(WebBrowserSession wbs)
    {
        super(wbs);
    }

    /**
     * Handles query requests from the client page
     * @param queryPayload - Client page query request data
     * @return List containing the output response
     */
    public List handleQuery(XValueQueryPayload queryPayload)
    {
        return process(queryPayload);
    }

    /**
     * Not used
     * @param changesetPayload - Client page change data
     * @return null
     */
    public List handleChange(XValueChangesetPayload changesetPayload)
    {
        return null;
    }

    /**
     * Helper function used to process the query request and generate output
     * @param queryPayload - Client page query request data
     * @return List containing the request output to be returned to client
     */
    public List process(XValueQueryPayload queryPayload)
    {
        QueryParameters queryParams = queryPayload.getParms();

        PropertyResource pr = new PropertyResource( wbs.getOperator().getUserLocale(), "StaticText");

        if (queryParams.getParameter("clear_status") != null)
        {
            findGatewayMessage = "";
            String message = getCcnConnectionStatus(pr);

            if (trace.verbose) trace.info("command \"clear_status: \"" + message + "\"");

            return buildConnectionResponsePayload(message);
        }


        if (queryParams.getParameter("get_status") != null)
        {
            String message = getCcnConnectionStatus(pr);

            if (trace.verbose) trace.info("command \"get_status: \"" + message + "\"");

            return buildConnectionResponsePayload(message);
        }

        if (queryParams.getParameter("load_gateway") != null)
        {
            findGatewayMessage = loadCCnGateway(pr);

            if (trace.detail) trace.info("command \"load_gateway: \"" + findGatewayMessage + "\"");

            return buildConnectionResponsePayload(findGatewayMessage);
        }

        if (queryParams.getParameter("restart_ccn_connection") != null)
        {
            findGatewayMessage = "";

            String message = restartConnection(pr);

            if (trace.detail) trace.info("command \"restart_ccn_connection: \"" + message + "\"");

            return buildConnectionResponsePayload(message);

        }

        String message = changeCcnAddress(queryParams, pr);

        if (trace.detail) trace.info("command \"change ccn address: \"" + message + "\"");

        return buildAddressChangeResponsePayload(message);
    }

    /**
     * Initiates an address change operation at the request of the client.
     * @param queryParams - Query Parameter data from the request
     * @param pr - Property Resource
     * @return Address change result string
     */
    private String changeCcnAddress(QueryParameters queryParams, PropertyResource pr)
    {
        String retVal;
        try
        {
            Connection connection = setupValidConnection(pr);

            final AddressChange change = new AddressChange(pr, queryParams);
            change.initialize();

            makeAddressChange(connection, change);
            retVal = change.toCompletedString();

            if (trace.verbose) trace.info("end processing");
        }
        catch (CJException e)
        {
            retVal = e.getMessage();
            if (retVal.indexOf("Did not receive") == 0)
                retVal = pr.lookup("Current_address_invalid");

            trace.error(e.getMessage());
        }

        return retVal;
    }

    /**
     * Loads the CCN Gateway based on current system settings
     * @param pr - Property Resource
     * @return String - Result of gateway load operation
     */
    private String loadCCnGateway(PropertyResource pr)
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(1);
            if (!ServerSettings.isUseCcn(session))
            {
                if (!Feature.CcnProtocol.isSupported())
                {
                    return "CCN Protocol is not permitted in this system";
                }
                ServerSettings.setUseCcn(session, true);
                session.commit();
            }

            CcnIPConnection conn = findOrCreateCcnConnection(session, pr);

            waitForConnectionToRestart(conn);

            SetupPageContext.getInstance().ensureCcnGateway(conn);
            return "";
        }
        catch (CJException e)
        {
            return e.getLocalizedMessage();
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Locates or creates the ccn connection based on the web browser session
     * @param session - Core Data Session object
     * @param pr - Property Resource
     * @return CcnIPConnection - Established CCN IP Connection
     */
    private CcnIPConnection findOrCreateCcnConnection(CoreDataSession session, PropertyResource pr) throws CJException
    {
        CcnWeb2ConnectionManager manager = new CcnWeb2ConnectionManager(wbs.getCurrentLocation());
        manager.ensureRealCcnConnection(session);

        if (!manager.isValid() &&  ! manager.isConnecting())
            throw new CJException(pr.lookup(manager.getStatusKey()));

        if (manager.getCcnIpConnection().getState() == Connection.STOPPED)
            manager.getCcnIpConnection().start(false);

        return (CcnIPConnection)manager.getCcnIpConnection();
    }

    /**
     * Takes a Ccn Connection and places this thread in a wait loop until the connection has restarted
     * @param conn - CCN IP Connection
     */
    private void waitForConnectionToRestart(CcnIPConnection conn)
    {
        while (conn.getState() == Connection.CONNECTING)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Builds the response payload for an address change operation using the result string
     * @param result - The result of the address change operation
     * @return List containing the response payload data for return to the client
     */
    private List buildAddressChangeResponsePayload(String result)
    {
        List messagePayloads = new ArrayList();

        // escape the result so it stays inside the quoted JavaScript string
        String escapedResult = result == null ? null : result.replace("\\", "\\\\").replace("'", "\\'");

        JscriptMsgList list = new JscriptMsgList();
        list.addItem( new JscriptSimple("resultsPrim.setMasterValue('" + escapedResult + "');") );
        messagePayloads.add(new JscriptResponsePayload(list.toString()));

        return messagePayloads;
    }

    /**
     * Builds the response payload for an Ccn IP connection operation using the result string
     * @param result - The result of the Ccn IP connection operation
     * @return List containing the response payload data for return to the client
     */
    private List buildConnectionResponsePayload(String result)
    {
        List messagePayloads = new ArrayList();

        // Build and set payload
        SimpleXmlStringPayload payload = new SimpleXmlStringPayload(buildMessage(result));
        messagePayloads.add(payload);

        return messagePayloads;
    }

    /**
     * Helper function using a valid connection to handle CCN Connection operations
     * @param pr - Property Resource
     * @return Connection after it has passed validity checks
     */
    private Connection setupValidConnection(PropertyResource pr) throws CJException
    {
        CcnWeb2ConnectionManager manager = new CcnWeb2ConnectionManager(wbs.getCurrentLocation());

        if (! manager.isValid())
        {
            throw new CJException(pr.lookup(manager.getStatusKey()));
        }

        return manager.getCcnIpConnection();
    }

    /**
     * Restarts the CCN IP Connection using the results to provide a return message
     * @param pr - Property Resource
     * @return  String - Status of connection restart
     */
    private String restartConnection(PropertyResource pr)
    {
        CcnWeb2ConnectionManager manager = new CcnWeb2ConnectionManager(wbs.getCurrentLocation());

        try
        {
            if (!manager.isConnecting())
            {
                Connection connection = manager.getCcnIpConnection();
                if (connection != null)
                {
                    connection.stop(0);
                    connection.start(true);

                    return "";
                }
            }
        }
        catch (ConnectionInitializationException e)
        {
            return e.getLocalizedMessage();
        }

        return pr.lookup(manager.getStatusKey());
    }

    /**
     * Determines if a CCN Gateway is present on the system or not
     * @return boolean to determine if a Ccn Gateway is configured on the system
     */
    private boolean isGatewayInSystem()
    {
        try
        {
            CcnGatewaySettings.findCcnGatewayInBNet(wbs.getCoreDataSession());
        }
        catch (CJException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Returns the current Ccn Connection status of the IP connection
     * @param pr - Property Resource
     * @return String - Status of connection
     */
    private String getCcnConnectionStatus(PropertyResource pr)
    {
        final CcnWeb2ConnectionManager manager = new CcnWeb2ConnectionManager(wbs.getCurrentLocation());

        if (manager.isCcnSetupComplete())
            return pr.lookup(manager.getStatusKey());

        return "";
    }

    /**
     * Evaluates the current status and determines if a gateway is present or not in the system
     * @param message - Previous connection message
     * @return String - Gateway status
     */
    private String buildMessage(String message)
    {
        // if gateway state changes send page reload
        if (gatewayFound != isGatewayInSystem())
            return "<RELOAD/>";

        if (findGatewayMessage.length() > 0)
            message = findGatewayMessage;

        if (message.length() == 0)
            return "<SUCCESS/>";

        return "<FAILURE>" + message + "</FAILURE>";
    }

    /**
     * Moves a device from one location to another based on the address change operation attributes
     * @param connection - Connection used to make address change
     * @param change  - Address change operation object
     * @throws CJException
     */
    private void makeAddressChange(final Connection connection, AddressChange change) throws CJException
    {
        SetupPageContext.moveDevice(connection,
                                    change.currentBus,
                                    change.currentElement,
                                    change.newBus,
                                    change.newElement);
    }

    /**
     * Inner class used to represent Address change operation and is responsible for handling its operations and states
     */
    class AddressChange
    {
        public int currentBus;
        public int currentElement;
        public int newBus;
        public int newElement;

        private PropertyResource pr;
        private QueryParameters params;
        private Integer[] paramArray;

        public AddressChange(PropertyResource pr, QueryParameters queryParams)
        {
            this.pr = pr;
            params = queryParams;
            paramArray = null;
        }

        public void initialize() throws CJException
        {
            currentBus = process("currentbus", "Current_bus_index_invalid");
            currentElement = process("currentelement", "Current_element_index_invalid");
            newBus = process("newbus", "New_bus_index_invalid");
            newElement = process("newelement", "New_element_index_invalid");
        }

        private int process(String parameterKey, String languageKey) throws CJException
        {
            int retVal = 0;

            String param = "";
            try
            {
                if (params.getParameter(parameterKey) != null)
                    param = params.getParameter(parameterKey).getValue();
                retVal = Integer.parseInt(param);
            }
            catch (NumberFormatException e)
            {
                String text = pr.lookup(languageKey, new String[] { param });
                throw new CJException(text);
            }

            return retVal;
        }

        public String toCompletedString()
        {
            return pr.lookup("Address_change_completed",getParamArray());
        }

        public Integer[] getParamArray()
        {
            if (paramArray == null)
            {
                paramArray = new Integer[]
                {
                    new Integer(currentBus),
                    new Integer(currentElement),
                    new Integer(newBus),
                    new Integer(newElement)
                };
            }
            return paramArray;
        }
    }
}
