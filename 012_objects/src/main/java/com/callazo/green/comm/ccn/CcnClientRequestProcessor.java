package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client side of a CCN/IP connection: a TCP connection to a CCN gateway that carries requests
 * to the devices on the gateway's CCN network, one at a time, each answered by the gateway (see
 * CcnMessage). It remembers where each device that answered was reached (its address binding).
 */
public class CcnClientRequestProcessor {
    private final InetSocketAddress gateway;
    private final int myElement;
    private volatile int timeout = 5000;
    private Socket socket;
    /** Whether the connection is to be open: a request after a failure opens it again. */
    private boolean wanted;
    private int sequence;
    private final Map<CcnAddress, CcnAddressBinding> bindings = new LinkedHashMap<CcnAddress, CcnAddressBinding>();

    /**
     * @param gateway where the gateway listens
     * @param myElement the element number the server has on the CCN network
     */
    public CcnClientRequestProcessor(InetSocketAddress gateway, int myElement) {
        this.gateway = gateway;
        this.myElement = myElement;
    }

    public int getMyElement() {
        return myElement;
    }

    public InetSocketAddress getGateway() {
        return gateway;
    }

    /** How long an answer is waited for, in ms. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Opens the connection to the gateway. @throws CJException when the gateway cannot be reached */
    public synchronized void open() throws CJException {
        wanted = true;
        if (socket != null)
            return;
        Socket s = new Socket();
        try {
            s.connect(gateway, timeout);
            s.setSoTimeout(timeout);
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw new CJException("The CCN gateway at " + gateway + " cannot be reached: " + e.getMessage(), e);
        }
        socket = s;
    }

    public synchronized void close() {
        wanted = false;
        drop();
    }

    private void drop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /** Whether the connection is open and has not failed since. */
    public synchronized boolean isOpen() {
        return socket != null;
    }

    /**
     * Sends a request to the device at bus and element and waits for the gateway's answer.
     * @return the answer, which has the status OK
     * @throws NackException when the device refuses the request
     * @throws CJException when the connection is not open, no answer comes or no device answers at the address
     */
    public synchronized CcnMessage request(int function, int bus, int element, byte[] data) throws CJException {
        if (!wanted)
            throw new CJException("The CCN/IP connection to " + gateway + " is not open");
        open();
        sequence = (sequence + 1) & 0xFF;
        CcnMessage answer;
        try {
            new CcnMessage(function, sequence, bus, element, CcnMessage.OK, data).write(socket.getOutputStream());
            do {
                answer = CcnMessage.read(socket.getInputStream());
            } while (answer.getSequence() != sequence);
        } catch (SocketTimeoutException e) {
            drop();
            throw new CJException("The CCN gateway at " + gateway + " did not answer in " + timeout + " ms");
        } catch (IOException e) {
            drop();
            throw new CJException("The CCN/IP connection to " + gateway + " failed: " + e.getMessage(), e);
        }
        if (answer.getStatus() == CcnMessage.OK) {
            if (function != CcnMessage.TIMESYNC && function != CcnMessage.REGISTER) {
                CcnAddress address = new CcnAddress(bus, element);
                synchronized (bindings) {
                    bindings.remove(address);
                    bindings.put(address, new CcnAddressBinding(address, gateway.getHostString() + ":" + gateway.getPort(), new Date()));
                }
            }
            return answer;
        }
        String reason = reason(answer);
        if (answer.getStatus() == CcnMessage.NACK)
            throw new NackException("Device (" + bus + "," + element + ") refused: " + reason);
        if (answer.getStatus() == CcnMessage.NO_RESPONSE) {
            synchronized (bindings) {
                bindings.remove(new CcnAddress(bus, element));
            }
            throw new CJException("No response from CCN device (" + bus + "," + element + "): " + reason);
        }
        throw new CJException("The CCN gateway could not read the request: " + reason);
    }

    private static String reason(CcnMessage answer) {
        try {
            return answer.dataStream().readUTF();
        } catch (IOException e) {
            return "status " + answer.getStatus();
        }
    }

    /** Where each device that answered was reached, the least recently heard from first. */
    public List<CcnAddressBinding> queryAddressBindings() {
        synchronized (bindings) {
            return new ArrayList<CcnAddressBinding>(bindings.values());
        }
    }

    /** Sets the clocks of all devices on the gateway's network. @throws CJException when the gateway does not take it */
    public void sendTimesync(Date time) throws CJException {
        request(CcnMessage.TIMESYNC, 0, 0, new CcnMessage.Writer().i64(time.getTime()).toByteArray());
    }

    /**
     * Registers the server with the gateway, so that the gateway sends it its devices' alarms.
     * @return the gateway's own element number
     */
    public int register() throws CJException {
        CcnMessage answer = request(CcnMessage.REGISTER, 0, 0, new CcnMessage.Writer().u8(myElement).toByteArray());
        return answer.getData().length > 0 ? answer.getData()[0] & 0xFF : 0;
    }

    /** Gives the device at bus and element the new address. */
    public void moveDevice(int bus, int element, int newBus, int newElement) throws CJException {
        request(CcnMessage.MOVE_DEVICE, bus, element, new CcnMessage.Writer().u8(newBus).u8(newElement).toByteArray());
        synchronized (bindings) {
            bindings.remove(new CcnAddress(bus, element));
        }
    }
}
