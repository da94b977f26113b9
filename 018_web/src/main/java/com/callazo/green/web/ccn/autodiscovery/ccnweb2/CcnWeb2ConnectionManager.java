/*
 * Finds the connection of the active CCN group and reports whether it is usable, turning failures
 * into status keys that callers look up as localized text. When the lookup fails, it keeps the
 * ConnectionType.NO_CONNECT connection and records a key in setupStatusKey. isCcnSetupComplete and
 * getStatusKey read that key. ensureRealCcnConnection, which setCcnIpAddress calls first, replaces
 * a connection that is not a CcnIPConnection. It does so by initializing the group's connection
 * or, when no group exists, by creating a group on the first undiscovered BACnet/IP site.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.ccn.CvuSettings;
import com.callazo.green.core.ccn.SetupPageContext;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.web.ccn.autodiscovery.DiscoveryConnectionManagerInterface;

import java.util.Iterator;
import java.util.List;

/**
 * A mechanism for obtaining and checking the current Connection.
 */
public class CcnWeb2ConnectionManager implements DiscoveryConnectionManagerInterface
{
    private static final CJTrace trace = new CJTrace(CcnWeb2ConnectionManager.class);

    /**
     * May hold a connection that is not a CcnIPConnection, and isValid treats that as unusable.
     */
    private Connection ccnIpConnection;

    /**
     * Package-private; null means the last findConnection succeeded or the manager was built from
     * a Connection directly, otherwise it names the failure and takes priority in getStatusKey.
     */
    String setupStatusKey;

    public CcnWeb2ConnectionManager(Connection ccnIpConnection)
    {
        this.ccnIpConnection = ccnIpConnection;
    }

    public CcnWeb2ConnectionManager(CoreNode location)
    {
        this.ccnIpConnection = findConnection(location.getSession());
    }

    /**
     * Clears setupStatusKey first, so a retry that succeeds reports setup as complete. On either
     * failure it sets the matching key and returns the NO_CONNECT connection instead of throwing.
     */
    private Connection findConnection(CoreDataSession session)
    {
        try
        {
            setupStatusKey = null;
            // Find CCN Group first...
            CoreNode ccnGroup = CoreCcnGroup.findActiveCcnGroup(session);
            return ConnectionManager.getConnection(ccnGroup);
        }
        catch (CoreNotFoundException e)
        {
            if (trace.verbose)
                trace.error("error in database when initializing discovery manager", e);
            setupStatusKey = "Bad_Comm_State_Message_Database_Irregularity";
        }
        catch (ConnectionException e)
        {
            if (trace.verbose)
                trace.error("error in the connection when initializing discovery manager");
            setupStatusKey = "Bad_Comm_State_Message_Invalid_Connection";
        }
        // Reached only after a caught failure, because the try block returns otherwise.
        return ConnectionManager.getConnection(ConnectionType.NO_CONNECT.toString());
    }

    /**
     * Throws with the status key as the message, so the caller gets the reason; a CONNECTING
     * connection yields Bad_Comm_State_Message_Connecting unless setupStatusKey is already set.
     */
    public void validate() throws CJException
    {
        if (!isValid())
        {
            if (trace.verbose)
                trace.error("error in the connection when initializing discovery manager");
            throw new CJException(getStatusKey());
        }
    }

    @Override
    public boolean isCcnSetupComplete()
    {
        return setupStatusKey == null;
    }

    @Override
    public boolean isValid()
    {
        // Valid only for a CcnIPConnection whose state is CONNECTED; any other connection type or
        // state is invalid, and so is null, since instanceof is false for null.
        return ccnIpConnection instanceof CcnIPConnection && ccnIpConnection.getState() == Connection.CONNECTED;
    }

    @Override
    public Connection getCcnIpConnection()
    {
        return ccnIpConnection;
    }

    @Override
    public boolean isConnecting()
    {
        return ccnIpConnection != null && ccnIpConnection.getState() == Connection.CONNECTING;
    }

    @Override
    public String getStatusKey()
    {
        // Checks run in priority order and the first match wins: a setup failure, then connecting,
        // then gateway downloading, then stopped, then any other invalid state. An empty string
        // means the connection is usable.
        if (setupStatusKey != null)
            return setupStatusKey;
        else if (isConnecting())
            return "Bad_Comm_State_Message_Connecting";
        else if (SetupPageContext.isGatewayDownloading())
            return "Bad_Comm_State_Message_In_Use_Downloading";
        else if (ccnIpConnection != null && ccnIpConnection.getState() == Connection.STOPPED)
            return "Bad_Comm_State_Message_Stopped";
        else if (!isValid())
            return "Bad_Comm_State_Message_Not_Avail";
        else
            return "";
    }

    /**
     * Returns at once when a CcnIPConnection is already held. Otherwise it fetches the active
     * group's connection, initializes that connection if the fetch throws, or builds a group when
     * none exists; exceptions from createCcnGroup propagate to the caller.
     */
    public void ensureRealCcnConnection(CoreDataSession session) throws CJException
    {
        if (ccnIpConnection instanceof CcnIPConnection)
            return;

        // look for device and find it not present in ConnectionManager
        try
        {
            CoreCcnGroup ccnGroup = CoreCcnGroup.findActiveCcnGroup(session);

            // need to check if connection is made and init it if not...
            try
            {
                // Keep the existing connection when one is found.
                ccnIpConnection = ConnectionManager.getConnection(ccnGroup);
            }
            catch (ConnectionException e)
            {
                // Initialization comes before findConnection so that its second lookup can see the
                // connection; a further failure there ends up in setupStatusKey instead of being
                // thrown.
                ccnGroup.initMyConnection();
                ccnIpConnection = findConnection(session);
            }
        }
        catch (CoreNotFoundException e)
        {
            // create CCN Group and CCN IP Connection
            createCcnGroup(session);
        }
    }

    /**
     * Takes the first top-level BACnet/IP network whose site is not yet discovered, creates a CCN
     * group on that site, initializes its connection and commits the session; networks after it
     * are not looked at.
     */
    private void createCcnGroup(CoreDataSession session) throws CJException
    {
        CoreSiteNode ccnSite = null;
        List networks = CoreNetworkUtility.findTopLevelNetworks(session);
        Iterator it = networks.iterator();
        while (it.hasNext())
        {
            CoreNetwork network = (CoreNetwork) it.next();
            if (network.getMediaType() != MediaType.BACNET_IP)
                continue;

            CoreSiteNode site = (CoreSiteNode) network.findMySite();
            if (site.isDiscovered())
                continue;

            ccnSite = site;
            CoreCcnGroup ccnGroup = CoreCcnGroup.createCcnGroup(site);
            ccnGroup.initMyConnection();
            ccnIpConnection = findConnection(session);
            session.commit();
            break;
        }
        // Stays null when no network qualified, including when the list is empty.
        if (ccnSite == null)
            throw new CJException("Couldn't find valid Site to configure Ccn Gateway");
    }

    /**
     * A real connection is ensured before the gateway address is stored, so an exception from that
     * step leaves the address unset.
     */
    public void setCcnIpAddress(String address, CoreDataSession session) throws CJException
    {
        ensureRealCcnConnection(session);

        // When CJProduct.isAOpen() holds and CvuSettings has not fallen back to proxy, the CVu
        // server address is copied into the CCN IP connection settings before the gateway address
        // is saved.
        if (CJProduct.isAOpen())
        {
            CvuSettings cVuStartupProps = new CvuSettings();

            if (!cVuStartupProps.isFallenBackToProxy())
            {
                String serverAddr = cVuStartupProps.getServerIpAddress();
                ServerSettings.setCCNIPConnectionIPAddress(serverAddr);
            }
        }
        CcnGatewaySettings.setIPAddress(address, session, true);
    }
}
