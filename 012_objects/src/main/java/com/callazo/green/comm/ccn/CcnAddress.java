package com.callazo.green.comm.ccn;

/**
 * The address of a device on a CCN network: a bus number (0 to 239; 0 is the primary bus) and
 * an element number on that bus (1 to 239). Addresses are equal when both numbers are.
 */
public class CcnAddress {
    public static final int MAX_BUS = 239;
    public static final int MAX_ELEMENT = 239;

    private final int bus;
    private final int element;

    public CcnAddress(int bus, int element) {
        this.bus = bus;
        this.element = element;
    }

    public int getBus() {
        return bus;
    }

    public int getElement() {
        return element;
    }

    /**
     * Whether a device cannot have this address: a number out of range, or the element the
     * gateway itself has on the primary bus.
     * @param gatewayElementNumber the gateway's element number on bus 0
     */
    public boolean isInvalidCcnAddress(int gatewayElementNumber) {
        return bus < 0 || bus > MAX_BUS || element < 1 || element > MAX_ELEMENT
                || (bus == 0 && element == gatewayElementNumber);
    }

    /** The address as users read and enter it: "bus,element". */
    public String getUIString() {
        return bus + "," + element;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CcnAddress && ((CcnAddress) o).bus == bus && ((CcnAddress) o).element == element;
    }

    @Override
    public int hashCode() {
        return bus * 256 + element;
    }

    @Override
    public String toString() {
        return "(" + bus + "," + element + ")";
    }
}
