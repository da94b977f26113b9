/*
 * Wraps the CCN service and discovery helpers of one CCN/IP connection so that CCN requests can be
 * issued by bus and element number. getHelper gives an unattached helper. here then finds the
 * node's connection, connects it if needed and builds discoveryHelper and serviceHelper from its
 * request processor. Every request method delegates to one of those helpers, so here must succeed
 * before any of them is called. register works on its own: it finds and connects the node's
 * connection without attaching the helper to it.
 */
package com.callazo.green.core.comm.tests;

import com.callazo.green.comm.ccn.CcnBlock;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * The CCN requests a developer tries by hand (the command ccnip), over the CCN/IP connection of
 * a node. Each request names the device by bus and element.
 */
public class CcnHelperTest {
    /**
     * The three fields stay null until here succeeds and are replaced together by each later here.
     */
    private CcnIPConnection connection;
    private CcnServiceHelper serviceHelper;
    private CcnDiscoveryHelper discoveryHelper;

    private CcnHelperTest() {
    }

    /** A helper not attached to a connection yet (see here). */
    public static CcnHelperTest getHelper() {
        return new CcnHelperTest();
    }

    /**
     * Attaches to the CCN/IP connection of the node's connection point, connecting it when it is down.
     * @throws CJException when the node has no CCN/IP connection or it cannot be connected
     */
    public void here(CoreNode node) throws CJException {
        // If the lookup or the connect throws, the fields keep their previous values, so an
        // earlier attachment stays in use.
        CcnIPConnection found = findConnection(node);
        if (found.getState() != Connection.CONNECTED)
            found.connect();
        connection = found;
        // The service helper is taken from the discovery helper, so both share the same request
        // processor.
        discoveryHelper = new CcnDiscoveryHelper(found.getRequestProcessor());
        serviceHelper = discoveryHelper.getCcnServiceHelper();
    }

    /**
     * Looks up the connection through the node's connection point and throws CJException when it
     * is not CCN/IP.
     */
    private static CcnIPConnection findConnection(CoreNode node) throws CJException {
        Connection found = ConnectionManager.getConnection(node.findMyConnectionPoint());
        if (!(found instanceof CcnIPConnection))
            throw new CJException("The connection " + found.getName() + " of " + node.getPath() + " is no CCN/IP connection");
        return (CcnIPConnection) found;
    }

    /** The server's own element number on the CCN network. */
    public int getMyAddress() {
        // This method needs a prior here, because connection is read without a null check.
        return connection.getRequestProcessor().getMyElement();
    }

    public CcnClientRequestProcessor getClientService() {
        // Returns null before here, unlike getMyAddress.
        return connection == null ? null : connection.getRequestProcessor();
    }

    public CcnServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    /**
     * Delegates to the service helper; like the request methods below, it needs a prior here
     * because serviceHelper is null until then.
     */
    public void resetTableList() {
        serviceHelper.resetTableList();
    }

    public CcnTable getTable(int bus, int element, int type, int instance) throws CJException {
        return serviceHelper.getTable(bus, element, type, instance);
    }

    public CcnTable getTable(int bus, int element, String name) throws CJException {
        return serviceHelper.getTable(bus, element, name);
    }

    public CcnTable getTable(int bus, int element, String pocDefName, String dataName) throws CJException {
        return serviceHelper.getTable(bus, element, pocDefName, dataName);
    }

    /**
     * The type and max arguments are passed unchanged to the service helper's list request.
     */
    public List<CcnTable> getTableList(int bus, int element, int type, int max) throws CJException {
        return serviceHelper.getTableList(bus, element, type, max);
    }

    public CcnBlock readTableBlock(int bus, int element, int type, int block, int instance) throws CJException {
        return serviceHelper.readTableBlock(bus, element, type, block, instance);
    }

    public CcnBlock readTableBlock(int bus, int element, String name, int type, int block) throws CJException {
        return serviceHelper.readTableBlock(bus, element, name, type, block);
    }

    /**
     * Device reads go through the discovery helper rather than the service helper.
     */
    public CcnDeviceTable readDeviceTable(int bus, int element) throws CJException {
        return discoveryHelper.readDeviceTable(bus, element);
    }

    public List<CcnDeviceTable> getDeviceList(int bus, int start, int end) throws CJException {
        // The start and end arguments bound the element range that is scanned on the bus.
        return discoveryHelper.getDeviceList(bus, start, end);
    }

    /**
     * The variable is forced at the given level; autoVariable at the same level releases it.
     */
    public void forceVariable(int bus, int element, int var, float value, int level) throws CJException {
        serviceHelper.forceVariable(bus, element, var, value, level);
    }

    public void forceVariable(int bus, int element, String name, float value, int level) throws CJException {
        serviceHelper.forceVariable(bus, element, name, value, level);
    }

    public void autoVariable(int bus, int element, int var, int level) throws CJException {
        serviceHelper.autoVariable(bus, element, var, level);
    }

    public void autoVariable(int bus, int element, String name, int level) throws CJException {
        serviceHelper.autoVariable(bus, element, name, level);
    }

    /** Registers the server with the gateway of the node's CCN/IP connection. */
    public void register(CoreNode node) throws CJException {
        // The connection is resolved again from the node, so this call can reach a different
        // connection from the one here attached.
        CcnIPConnection found = findConnection(node);
        if (found.getState() != Connection.CONNECTED)
            found.connect();
        found.getRequestProcessor().register();
    }
}
