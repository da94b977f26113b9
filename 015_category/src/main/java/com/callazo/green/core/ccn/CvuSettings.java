package com.callazo.green.core.ccn;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;

/**
 * The start-up settings of the server's controller appliance (cvu_startup.properties in the
 * properties directory): its host name, the address of its built-in gateway, the firmware that
 * gateway runs, and whether the CCN connection fell back to the proxy server (then the server's
 * address). Each instance reads the settings when made; setters write them at once.
 */
public class CvuSettings extends AbstractSettingsManager {
    private static final String HOSTNAME = "hostname";
    private static final String GATEWAY_ADDRESS = "gateway_address";
    private static final String FIRMWARE_TYPE = "firmware_type";
    private static final String FALLEN_BACK_TO_PROXY = "fallen_back_to_proxy";
    private static final String SERVER_IP_ADDRESS = "server_ip_address";

    public CvuSettings() {
        super("cvu_startup", new String[]{HOSTNAME, GATEWAY_ADDRESS, FIRMWARE_TYPE, FALLEN_BACK_TO_PROXY, SERVER_IP_ADDRESS});
        loadConfigQuietly();
    }

    /** The host name the machine has; this machine's name when none was set. */
    public String getHostname() {
        return getSetting(HOSTNAME, CJProduct.getHostName());
    }

    public void setHostname(String hostname) {
        setSetting(HOSTNAME, hostname);
        save();
    }

    /** The address of the built-in gateway; "" when none is set. */
    public String getGatewayAddress() {
        return getSetting(GATEWAY_ADDRESS, "");
    }

    /** The firmware the built-in gateway runs (e.g. "ccnGateway", "bacnetRouter"). */
    public void setFirmwareType(String firmwareType) {
        setSetting(FIRMWARE_TYPE, firmwareType);
        save();
    }

    public boolean isFallenBackToProxy() {
        return "true".equalsIgnoreCase(getSetting(FALLEN_BACK_TO_PROXY, "false"));
    }

    /** The server's address the connection goes to when it fell back to the proxy; "" when none. */
    public String getServerIpAddress() {
        return getSetting(SERVER_IP_ADDRESS, "");
    }

    private void save() {
        try {
            writeConfig();
        } catch (CJConfigurationException e) {
            throw new CJRuntimeException("Cannot write the appliance settings", e);
        }
    }
}
