package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device finder of one BACnet network over a connection's BACnet stack. A broadcast asks the
 * network with Who-Is (the global finder, network -1, asks every network and also the routers with
 * Who-Is-Router-To-Network) and, after the discovery timeout (setting bacnet.discover.timeout, in
 * seconds, default 3), tells its observers of every device that answered with I-Am: EXISTING with
 * its dbid when the database has a device of that instance, NEW otherwise (with the dbid of the
 * node it is given, see addDeviceNode); a device that also answered as a router is marked a
 * router. Its reporter is told of the networks found behind routers ("Discovery_network_found",
 * network and router address) and, when no device answered, of that ("Discovery_no_devices", a
 * DiscoveryInfo of the network). A scan reads each device's name
 * (ReadProperty object-name), compares the parameters of its equipment with the database's and
 * tells the observers its state; a device that does not answer is NO_COMM. An upload reads the
 * parameters of the devices' equipment into the database.
 */
public class BACnetDeviceFinder extends DeviceFinder {
    private static final CJTrace trace = new CJTrace(BACnetDeviceFinder.class);
    /** Key of the message when no device answered; {0} is the network. */
    public static final String NO_DEVICES = "Discovery_no_devices";
    /** Key of the problem "network {0} found behind the router at {1}". */
    public static final String NETWORK_FOUND = "Discovery_network_found";
    /** Key of the problem "the connection carries no BACnet: {0}". */
    public static final String NO_CONNECTION = "Discovery_no_connection";
    /** Key of the problem "device {0} is not in the database, there is nothing to upload it into". */
    public static final String NOT_IN_DATABASE = "Discovery_not_in_database";
    /** Key of the problem "the upload of device {0} failed: {1}". */
    public static final String UPLOAD_FAILED = "Discovery_upload_failed";
    private static final short PROP_OBJECT_NAME = 77;

    private final Connection connection;
    private volatile boolean cancelled;
    private volatile int totalSteps;
    private volatile int completedSteps;
    /** The devices found by the last broadcast, by address. */
    private final Map<DeviceAddress, UIDeviceData> found = new LinkedHashMap<DeviceAddress, UIDeviceData>();

    public BACnetDeviceFinder(NetworkKey networkKey, Connection connection) {
        super(networkKey);
        this.connection = connection;
    }

    /** The network number the stack uses for this finder's network: 0 for the connection's own. */
    private int stackNetwork() {
        return getNet() == connection.getBACnetSystemNetworkNumber() ? 0 : getNet();
    }

    /** The network number the server knows a network of the stack by. */
    private int serverNetwork(int stackNet) {
        return stackNet == 0 ? connection.getBACnetSystemNetworkNumber() : stackNet;
    }

    private static int discoveryTimeoutMillis() {
        try {
            return Integer.parseInt(CJProduct.getProperty("bacnet.discover.timeout").trim()) * 1000;
        } catch (RuntimeException e) {
            return 3000;
        }
    }

    @Override
    public void sendBroadcast(UserSession session) {
        cancelled = false;
        BACnetProtocol protocol;
        try {
            protocol = RPUtility.processorOf(connection).getProtocol();
        } catch (CJException e) {
            report(new DiscoveryProblem(NO_CONNECTION, getNet(), e.getMessage()));
            return;
        }
        final boolean global = getNet() == -1;
        final int stackNet = stackNetwork();
        final Map<DeviceAddress, BACnetAddressBinding> bindings = new LinkedHashMap<DeviceAddress, BACnetAddressBinding>();
        final List<BACnetRouterAddress> routers = new ArrayList<BACnetRouterAddress>();
        StackListener devices = (type, argument) -> {
            if (type != 7) return;
            BACnetAddressBinding binding = (BACnetAddressBinding) argument;
            if (!global && binding.getAddress().getNetwork() != stackNet) return;
            synchronized (bindings) {
                bindings.put(new DeviceAddress(serverNetwork(binding.getAddress().getNetwork()),
                        BACnet.getObjidInstance(binding.getDevid())), binding);
            }
        };
        StackListener networks = (type, argument) -> {
            if (type != 2) return;
            synchronized (routers) {
                routers.add((BACnetRouterAddress) argument);
            }
        };
        protocol.getAppLayer().registerStackListener(devices);
        protocol.getNetLayer().registerStackListener(networks);
        try {
            BACnetClientRequestProcessor rp = RPUtility.processorOf(connection);
            if (global)
                rp.getClientHelper().sendWhoIsRouter(-1);
            rp.getClientHelper().sendWhoIs(global ? -1 : stackNet, -1, -1);
            long end = System.currentTimeMillis() + discoveryTimeoutMillis();
            while (!cancelled && System.currentTimeMillis() < end)
                Thread.sleep(Math.min(100, Math.max(1, end - System.currentTimeMillis())));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (CJException e) {
            report(new DiscoveryProblem(NO_CONNECTION, getNet(), e.getMessage()));
        } finally {
            protocol.getAppLayer().unregisterStackListener(devices);
            protocol.getNetLayer().unregisterStackListener(networks);
        }

        List<byte[]> routerMacs = new ArrayList<byte[]>();
        synchronized (routers) {
            for (BACnetRouterAddress router : routers) {
                routerMacs.add(router.getRouterAddress().getMacAddress());
                report(new DiscoveryProblem(NETWORK_FOUND, getNet(), router.getNetwork(), router.getRouterAddress()));
            }
        }
        List<Map.Entry<DeviceAddress, BACnetAddressBinding>> answered;
        synchronized (bindings) {
            answered = new ArrayList<Map.Entry<DeviceAddress, BACnetAddressBinding>>(bindings.entrySet());
        }
        if (answered.isEmpty()) {
            ProblemReporter r = reporter;
            if (r != null)
                r.reportInfo(new DiscoveryInfo(getNet(), NO_DEVICES));
            return;
        }
        for (Map.Entry<DeviceAddress, BACnetAddressBinding> e : answered) {
            BACnetAddress address = e.getValue().getAddress();
            UIDeviceData bean = new UIDeviceData();
            bean.setNet(e.getKey().getNetwork());
            bean.setDevInstance(e.getKey().getInstance());
            bean.setMacAddress(address.getMacAddress());
            // a device on the connection's own network has a MAC of its medium; one behind a router is on MS/TP
            // when its MAC is one byte (ARCNET's reads alike), else unknown here
            bean.setMediaType(address.getNetwork() == 0 && connection.getType() == ConnectionType.BACNET_IP ? MediaType.BACNET_IP
                    : address.getMacAddress().length == 1 ? MediaType.MS_TP : MediaType.UNKNOWN);
            boolean router = false;
            if (address.getNetwork() == 0)
                for (byte[] mac : routerMacs)
                    router |= Arrays.equals(mac, address.getMacAddress());
            bean.setRouter(router);
            CoreNode node = findDeviceNode(e.getKey().getInstance());
            if (node != null) {
                bean.setDbid(node.getDbidObject());
                bean.setDeviceName(node.getDisplayName());
                bean.setCoreState(UIDeviceData.CoreState.EXISTING);
            } else {
                bean.setDeviceName(readName(e.getKey().getInstance()));
                bean.setDbid(addDeviceNode(e.getKey(), bean.getDeviceName()));
                bean.setCoreState(UIDeviceData.CoreState.NEW);
            }
            synchronized (found) {
                found.put(e.getKey(), bean);
            }
            notifyObservers(bean);
        }
    }

    /** The device of the instance in the database (its hidden "~deviceid" is "8:instance"); null when there is none or no database. */
    private static CoreNode findDeviceNode(int instance) {
        String id = "8:" + instance;
        try {
            for (Map.Entry<String, String> e : CoreDatabaseServer.getNodesWithChild("~deviceid").entrySet()) {
                if (id.equals(e.getValue() == null ? null : e.getValue().trim()))
                    return CoreDataSession.getRootSession().getRoot().evalToNode(e.getKey());
            }
        } catch (CJRuntimeException | CoreExpressionException e) {
            // no database, or the node went away meanwhile
        }
        return null;
    }

    /**
     * The node a device the database lacks gets (its dbid is the device's from then on): "device" and its
     * instance (node type 204, its "~deviceid" "8:instance") below the network node of its number; null
     * when no network node but those of the old discovery has that number, or there is no database.
     */
    private static Long addDeviceNode(DeviceAddress address, String name) {
        try {
            for (Map.Entry<String, String> e : CoreDatabaseServer.getNodesWithChild("~networknumber").entrySet()) {
                if (!String.valueOf(address.getNetwork()).equals(e.getValue()))
                    continue;
                CoreNode network = CoreDataSession.getRootSession().getRoot().evalToNode(e.getKey());
                if (network instanceof CoreNetwork && !network.isDiscovered()) {
                    CoreNode device = network.createChild((short) 204, "device" + address.getInstance());
                    CoreDatabaseServer.putNode(device.getPath() + "/~deviceid", "8:" + address.getInstance());
                    if (name != null)
                        device.setDisplayName(name);
                    return device.getDbidObject();
                }
            }
        } catch (CJRuntimeException | CoreExpressionException | CoreNotFoundException e) {
            // no database, or the network went away meanwhile
        }
        return null;
    }

    /** The device's object name, read from it; null when it does not answer. */
    private String readName(int instance) {
        try {
            String devid = "8:" + instance;
            return RPUtility.readPropertyAsString(connection, devid, devid, PROP_OBJECT_NAME, -1);
        } catch (CJException | RuntimeException e) {
            if (trace.detail) trace.info("No name read from device " + instance + ": " + e.getMessage());
            return null;
        }
    }

    private void report(DiscoveryProblem problem) {
        ProblemReporter r = reporter;
        if (r != null)
            r.report(problem);
    }

    private void notifyObservers(UIDeviceData bean) {
        for (Observer observer : observers)
            observer.changed(bean);
    }

    /** The bean of the address: the one the last broadcast found, or a new one for it. */
    private UIDeviceData beanOf(DeviceAddress address) {
        synchronized (found) {
            UIDeviceData bean = found.get(address);
            if (bean == null) {
                bean = new UIDeviceData();
                bean.setNet(address.getNetwork());
                bean.setDevInstance(address.getInstance());
                CoreNode node = findDeviceNode(address.getInstance());
                if (node != null) {
                    bean.setDbid(node.getDbidObject());
                    bean.setDeviceName(node.getDisplayName());
                }
                found.put(address, bean);
            }
            return bean;
        }
    }

    /**
     * Reads the device and tells the observers its state (EXISTING/NEW when it answers, NO_COMM when not)
     * on a copy of the address's bean, which it returns: the observers' caches keep the beans they were told of.
     */
    private UIDeviceData scan(DeviceAddress address) {
        UIDeviceData bean = beanOf(address).copy();
        setCurrentDeviceDbid(bean.getDbid());
        String name = readName(address.getInstance());
        if (name == null) {
            bean.setCoreState(UIDeviceData.CoreState.NO_COMM);
        } else {
            if (bean.getDeviceName() == null)
                bean.setDeviceName(name);
            if (bean.getDbid() != null)
                compareParameters(bean);
            else
                bean.setCoreState(UIDeviceData.CoreState.NEW);
        }
        completedSteps++;
        bean.setPercent(totalSteps == 0 ? 100 : completedSteps * 100 / totalSteps);
        notifyObservers(bean);
        return bean;
    }

    /**
     * Compares the parameters of the equipment and driver the device's node runs with the device's
     * (see ParameterUpload.compare): those whose parameters differ are the bean's mismatched
     * equipment, and the bean is MISMATCH_PARAMETERS (MISMATCH_DRIVER_PARAMS when only the driver
     * differs), else EXISTING, as is a device that can't be read for it.
     */
    private void compareParameters(UIDeviceData bean) {
        List<Long> mismatched = new ArrayList<Long>();
        CoreDataSession cds = null;
        boolean equipmentDiffers = false;
        try {
            cds = CoreDataSession.open();
            CoreNode node = cds.getNode(bean.getDbid());
            if (node instanceof CoreHWDevice) {
                for (CoreEquipmentNode equipment : ((CoreHWDevice) node).getEquipment(true)) {
                    if (ParameterUpload.compare(equipment) == ParameterUpload.PARAMETERS_DIFFER) {
                        mismatched.add(equipment.getDbidObject());
                        equipmentDiffers |= !equipment.isInCategory(1048576);
                    }
                }
            }
        } catch (CJException | RuntimeException e) {
            if (trace.detail) trace.info("Parameters of device " + bean.getDevInstance() + " not compared: " + e.getMessage());
        } finally {
            if (cds != null)
                cds.close();
        }
        if (!mismatched.equals(bean.getMismatchedEquipments())) {
            bean.getMismatchedEquipments().clear();
            bean.getMismatchedEquipments().addAll(mismatched);
        }
        bean.setCoreState(mismatched.isEmpty() ? UIDeviceData.CoreState.EXISTING
                : equipmentDiffers ? UIDeviceData.CoreState.MISMATCH_PARAMETERS : UIDeviceData.CoreState.MISMATCH_DRIVER_PARAMS);
    }

    @Override
    public void deepScan(List addresses) throws InvalidDeviceAddressException {
        validateDeviceAddresses(addresses);
        cancelled = false;
        totalSteps = addresses.size();
        completedSteps = 0;
        setCurrentPhase(Phase.DEEP_SCAN);
        try {
            for (Object address : addresses) {
                if (cancelled) break;
                scan((DeviceAddress) address);
            }
        } finally {
            totalSteps = 0;
            completedSteps = 0;
            setCurrentDeviceDbid(null);
            setCurrentPhase(Phase.NORMAL);
        }
    }

    /**
     * Uploads each device that answers into the database: the parameters of every equipment the
     * device's node runs are set to the device's values (see ParameterUpload); the device is
     * UPLOADING meanwhile, then CONFIRMED, or ERROR with the failure. A device the database has no
     * node for can't be uploaded into: it stays NEW and the problem NOT_IN_DATABASE is reported.
     */
    @Override
    public void upload(List addresses, UserSession session) throws InvalidDeviceAddressException {
        validateDeviceAddresses(addresses);
        cancelled = false;
        totalSteps = addresses.size() * 2;
        completedSteps = 0;
        setCurrentPhase(Phase.UPLOAD);
        try {
            for (Object address : addresses) {
                if (cancelled) break;
                UIDeviceData bean = scan((DeviceAddress) address);
                if (bean.getCoreState() != UIDeviceData.CoreState.NO_COMM)
                    uploadDevice(bean, session);
                completedSteps++;
            }
        } finally {
            totalSteps = 0;
            completedSteps = 0;
            setCurrentDeviceDbid(null);
            setCurrentPhase(Phase.NORMAL);
        }
    }

    private void uploadDevice(UIDeviceData bean, UserSession userSession) {
        if (bean.getDbid() == null) {
            report(new DiscoveryProblem(NOT_IN_DATABASE, getNet(), bean.getNet() + ":" + bean.getDevInstance()));
            return;
        }
        setCurrentDeviceDbid(bean.getDbid());
        bean.setCoreState(UIDeviceData.CoreState.UPLOADING);
        notifyObservers(bean);
        CoreDataSession cds = null;
        try {
            cds = userSession == null ? CoreDataSession.open() : CoreDataSession.open(userSession);
            CoreNode node = cds.getNode(bean.getDbid());
            if (!(node instanceof CoreHWDevice))
                throw new CJException(node.getPath() + " is no device");
            for (CoreEquipmentNode equipment : ((CoreHWDevice) node).getEquipment())
                ParameterUpload.uploadParametersManually(equipment, false, false);
            cds.commit();
            bean.setCoreState(UIDeviceData.CoreState.CONFIRMED);
        } catch (CJException | RuntimeException e) {
            bean.setErrorType(UPLOAD_FAILED);
            bean.setErrorDetail(e.getMessage());
            bean.setCoreState(UIDeviceData.CoreState.ERROR);
            report(new DiscoveryProblem(UPLOAD_FAILED, getNet(), bean.getNet() + ":" + bean.getDevInstance(), e.getMessage()));
        } finally {
            if (cds != null)
                cds.close();
        }
        notifyObservers(bean);
    }

    @Override
    public void quickScan(DeviceAddress address, Long restrictToEquipment) throws InvalidDeviceAddressException {
        validateDeviceAddress(address);
        scan(address);
        setCurrentDeviceDbid(null);
    }

    @Override
    public void cancel(UserSession session) {
        cancelled = true;
    }

    @Override
    public int getTotalSteps() {
        return totalSteps;
    }

    @Override
    public int getCompletedSteps() {
        return completedSteps;
    }
}
