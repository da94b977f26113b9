package com.callazo.green.fieldassistant.rnetlistener;

import com.callazo.green.common.service.CJServiceException;

/**
 * Listens on the R-Net port of a field assistant for the device plugged into it. A server has no
 * R-Net port: unless a field assistant registers its listener, getInstance reports that there is
 * no connection.
 */
public abstract class RnetListener {

    /**
     * The device at the other end of the R-Net connection.
     */
    public interface Host {
        int getNetwork();
    }

    private static RnetListener instance;

    protected static synchronized void setInstance(RnetListener listener) {
        instance = listener;
    }

    public static synchronized RnetListener getInstance() throws CJServiceException {
        if (instance == null) {
            throw new CJServiceException("No R-Net listener is running");
        }
        return instance;
    }

    public abstract RnetState getCurrentState();

    public abstract Host getCurrentHost();

    /**
     * @return the database id of the tree location of the connected device, or null if not known
     */
    public abstract Long getCurrentLocation();
}
