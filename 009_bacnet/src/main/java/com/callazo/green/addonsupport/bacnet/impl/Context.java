/*
 * Wraps a BACnetEnvironment and sends every operation to the client request processor it exposes,
 * fetched again on each call through env.getClientService(). Who-Is and Who-Has helpers send
 * discovery requests. lookupRouterAddress returns a result filled either from the address binding
 * table or by a net-layer listener. The remaining methods pass binding-table access,
 * stack-listener registration and private transfers to the protocol's device, layers or client
 * helper. Each context keeps its own string encoding and an auto-fail timeout in milliseconds.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetEnvironment;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.config.BACnetStringEncoding;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.result.BaseUnconfirmedResult;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.serviceframework.Service;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides a context for operations on a connection.
 */
public class Context {
    protected final BACnetEnvironment env;
    /**
     * Starts as ANSI_X34 and sits in an AtomicReference, so a change made on one thread is seen by
     * readers on other threads.
     */
    private final AtomicReference<BACnetStringEncoding> encoding = new AtomicReference<>(BACnetStringEncoding.ANSI_X34);
    /**
     * Kept in milliseconds whatever unit the caller uses; lookupRouterAddress reads it when it
     * arms its failure timer.
     */
    private long autoFailTimeoutInMillis;

    /**
     * Copies only env, so the new context starts again from ANSI_X34 and a freshly computed
     * default timeout, not the source's current settings.
     */
    protected Context(Context context) {
        this(context.env);
    }

    public Context(BACnetEnvironment env) {
        this.env = env;
        // env must be assigned first, because the default timeout reaches the client service
        // through env; construction therefore needs that service and its protocol to exist.
        autoFailTimeoutInMillis = getDefaultAutoFailTimeout();
    }

    public long getDefaultAutoFailTimeout() {
        BACnetProtocol protocol = getClientProcessor().getProtocol();
        int retries = protocol.getClientRetries();
        int apduTimeout = protocol.getConfirmedRequestTimeout();

        // Multiplies the client retry count by the confirmed-request timeout in int before
        // widening to long; for example, 3 retries times 3000 gives 9000, which the constructor
        // stores as milliseconds.
        return retries * apduTimeout;
    }

    /**
     * Gets the string encoding for this context.
     */
    public BACnetStringEncoding getEncoding() {
        return encoding.get();
    }

    /**
     * Sets the string encoding for this context.
     * @param encoding The encoding to use.
     */
    public void setEncoding(BACnetStringEncoding encoding) {
        this.encoding.set(encoding);
    }

    public Service getClientService() {
        return env.getClientService();
    }

    public BACnetClientRequestProcessor getClientProcessor() {
        // Casts whatever request processor the service holds; a processor of any other type raises
        // ClassCastException here and in every method built on this one.
        return (BACnetClientRequestProcessor)getClientService().getRequestProcessor();
    }

    public void sendWhoIs(int network, MACAddress mac) {
        getClientProcessor().getClientHelper().sendWhoIs(network, mac.getBytes());
    }

    public void sendWhoIs(int network, int lowLimit, int highLimit) {
        getClientProcessor().getClientHelper().sendWhoIs(network, lowLimit, highLimit);
    }

    public void sendWhoHasByName(int devInstanceLow, int devInstanceHigh, String name){
        getClientProcessor().getClientHelper().sendWhoHasByName(devInstanceLow, devInstanceHigh, name);
    }

    public ReadResult<BACnetRouterAddress> lookupRouterAddress(final int network) {
        final BACnetDevice myDevice = getClientProcessor().getProtocol().getDevice();
        class LookupResult extends BaseUnconfirmedResult<BACnetRouterAddress> {
            private final AtomicReference<StackListener> stackListener = new AtomicReference<StackListener>();

            private void registerStackListener() {
                stackListener.set(new StackListener() {
                    public void stackEvent(int type, Object argument) {
                        // The listener sees every net-layer event, so only a ROUTER_BINDING event
                        // for the requested network completes the result; bindings for other
                        // networks are ignored.
                        if (type == StackListener.ROUTER_BINDING) {
                            BACnetRouterAddress address = (BACnetRouterAddress) argument;
                            int netNumber = address.getNetwork();
                            if (netNumber == network) {
                                LookupResult.this.set(address);
                            }
                        }
                    }
                });
                registerNetLayerStackListener(stackListener.get());
            }

            private void sendWhoIsRouter() {
                // The request goes out only when registerPendingWhoIsRouter returns true; on false
                // this call sends nothing but still arms the timer, so the result waits for a
                // matching event or times out.
                if (myDevice.registerPendingWhoIsRouter(network)) {
                    getClientProcessor().getProtocol().getNetLayer().sendWhoIsRouter(network);
                }
                // The timeout is passed in milliseconds, so no part of it is lost.
                autoFailAfter(getAutoFailTimeout(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS, "Device Binding could not be found");
            }

            public void start() {
                // A binding already in the table completes the result at once, with no listener
                // and no network traffic.
                BACnetRouterAddress routerAddress = myDevice.getAddressBindingTable().getNetBinding(network, 0);
                if (routerAddress != null) {
                    set(routerAddress);
                } else {
                    // The listener is registered before the request is sent, so a reply that
                    // arrives quickly cannot be missed.
                    registerStackListener();
                    sendWhoIsRouter();
                }
            }

            @Override
            protected void done() {
                // Undoes both registrations made in start, so neither the listener nor the pending
                // Who-Is-Router entry outlives the result.
                unregisterNetLayerStackListener(stackListener.get());
                myDevice.unregisterPendingWhoIsRouter(network);
                super.done();
            }
        }
        LookupResult result = new LookupResult();
        // start runs before the result is returned, so a cached binding gives the caller a result
        // that is already complete.
        result.start();
        return result;
    }

    public ReadResult<BACnetObjectIdentifier> readPropertyObjectIdentifier(final int devId, final int network, final MACAddress mac) {
        // Builds a throwaway device handle from the given address so an objectIdentifier read can
        // be sent to it, and returns that read's own result.
        BACnetDeviceImpl tmpDevice = new BACnetDeviceImpl(this, devId, network, mac);
        PropertyDefinition<BACnetObjectIdentifier> objIdDef = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.objectIdentifier,
                BACnetPropertyIdentifiers.objectIdentifier);
        return tmpDevice.readProperty(new BACnetObjectIdentifier(devId), objIdDef);
    }

    public void addRouterBinding(BACnetRouterAddress addr) {
        getClientProcessor().getProtocol().getDevice().getAddressBindingTable().addNetBinding(addr, false);
    }

    public void addAddressBinding(BACnetAddressBinding binding) {
        getClientProcessor().getProtocol().getDevice().getAddressBindingTable().addAddressBinding(binding, false);
    }

    public BACnetObjectBinding getObjectBinding(int devid, String name) {
        return getClientProcessor().getProtocol().getDevice().getObjectBinding(devid, name);
    }

    public BACnetAddressBinding getAddressBinding(int devId, int timeout) {
        return getClientProcessor().getProtocol().getDevice().getAddressBindingTable().getAddressBinding(devId, timeout);
    }

    public BACnetAddressBinding getAddressBinding(int network, MACAddress mac) {
        BACnetAddress baddr = new BACnetAddress(network, mac.getBytes());
        return getClientProcessor().getProtocol().getDevice().getAddressBindingTable().getAddressBinding(baddr);
    }

    public void registerNetLayerStackListener(StackListener listener) {
        getClientProcessor().getProtocol().getNetLayer().registerStackListener(listener);
    }

    public void unregisterNetLayerStackListener(StackListener listener) {
        getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(listener);
    }

    public void registerAppLayerStackListener(StackListener listener) {
        getClientProcessor().getProtocol().getAppLayer().registerStackListener(listener);
    }

    public void unregisterAppLayerStackListener(StackListener listener) {
        getClientProcessor().getProtocol().getAppLayer().unregisterStackListener(listener);
    }

    public long getAutoFailTimeout(TimeUnit unit) {
        // TimeUnit.convert truncates, so 2500 ms read back in SECONDS gives 2.
        return unit.convert(autoFailTimeoutInMillis, TimeUnit.MILLISECONDS);
    }

    public void setAutoFailTimeout(long timeout, TimeUnit unit) {
        // toMillis truncates smaller units and saturates at Long.MAX_VALUE on overflow; for
        // example, 3 SECONDS stores 3000 and 1500 MICROSECONDS stores 1.
        autoFailTimeoutInMillis = unit.toMillis(timeout);
    }

    public boolean isLocalNetwork(int network){
        return env.getLocalNetworkNumber() == network;
    }

    /* IPTContext -------------------------------------------------------------------------------------------*/

    public void registerPrivateTransferConsumer(IPTServiceConsumer consumer){
        // Keys the consumer in the device's consumer table by the consumer's own service number.
        getClientProcessor().getClientHelper().getDevice().addConsumer(consumer.getServiceNumber(), consumer);
    }

    public ASNBuffer sendConfirmedPrivateTransfer(int devid, int serviceNumber, Buffer buf) throws CommException{
        // Passes true as the last argument and casts the reply to ASNBuffer; failures come up as
        // CommException.
        return (ASNBuffer)getClientProcessor().getClientHelper().confirmedPrivateTransfer(devid, serviceNumber, buf, true);
    }

    public void sendUnconfirmedPrivateTransfer(int devid, int serviceNumber, Buffer buf) throws CommException{
        // Calls the same confirmedPrivateTransfer helper with false as the last argument and
        // discards whatever it returns.
        getClientProcessor().getClientHelper().confirmedPrivateTransfer(devid, serviceNumber, buf, false);
    }
}
