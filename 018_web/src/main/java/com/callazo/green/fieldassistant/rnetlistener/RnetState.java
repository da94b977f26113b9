package com.callazo.green.fieldassistant.rnetlistener;

/**
 * The state of the R-Net connection of a field assistant (a laptop plugged into a device's R-Net
 * port).
 */
public class RnetState {

    public enum States {
        /** connected, looking up where in the tree the device is */
        LOCATION_LOOKUP,
        NOT_CONNECTED,
        DISABLED,
        /** the device is on another network than the database's */
        DENIED,
        UNSUPPORTED,
        CONNECTED
    }

    private final States state;

    public RnetState(States state) {
        this.state = state;
    }

    public States toState() {
        return state;
    }

    @Override
    public String toString() {
        return state.toString();
    }
}
