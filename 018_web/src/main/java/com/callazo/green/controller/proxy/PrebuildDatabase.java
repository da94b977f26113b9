package com.callazo.green.controller.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

/**
 * Sets the database of a controller appliance up at its first start for the configuration of its
 * built-in gateway: the system's CCN settings (units, time broadcast, the driver of the embedded
 * gateway) and the gateway's connection (address, baud rate, rotary address), kept below
 * /trees/config/system/ccn_settings and /trees/config/system/prebuild. The session is committed
 * by the caller.
 */
public class PrebuildDatabase {

    static final String CCN_SETTINGS = "/trees/config/system/ccn_settings/";
    static final String PREBUILD = "/trees/config/system/prebuild/";

    private final CoreDataSession cs;
    private Integer baudRate;
    private Integer rotaryAddress;
    private String gatewayIpAddress;
    private String bacnetIpAddress;
    private boolean ccnTimeBroadcast;
    private boolean metric;

    public PrebuildDatabase(CoreDataSession cs) {
        this.cs = cs;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setRotaryAddress(int rotaryAddress) {
        this.rotaryAddress = rotaryAddress;
    }

    public void setGatewayIpAddress(String gatewayIpAddress) {
        this.gatewayIpAddress = gatewayIpAddress;
    }

    public void setBacnetIpAddress(String bacnetIpAddress) {
        this.bacnetIpAddress = bacnetIpAddress;
    }

    public void setCcnTimeBroadcast(boolean ccnTimeBroadcast) {
        this.ccnTimeBroadcast = ccnTimeBroadcast;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    private void set(String path, Object value) throws CJException {
        if (value != null) {
            CoreNode node = cs.getExpectedNode(path);
            node.setValueString(value.toString());
        }
    }

    /**
     * @throws CJException if a setting's node is missing or takes no such value
     */
    public void build(PrebuildConfiguration configuration) throws CJException {
        set(CCN_SETTINGS + "use_metric", metric);
        set(CCN_SETTINGS + "ccn_time_broadcast", ccnTimeBroadcast);
        set(CCN_SETTINGS + "embedded_driver_type", configuration.isInternalCcn() ? "ccn" : "bacnet");
        set(PREBUILD + "configuration", configuration.name());
        set(PREBUILD + "baud_rate", baudRate);
        set(PREBUILD + "rotary_address", rotaryAddress);
        set(PREBUILD + "gateway_ip_address", gatewayIpAddress);
        set(PREBUILD + "bacnet_ip_address", bacnetIpAddress);
    }
}
