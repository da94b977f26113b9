package com.callazo.green.gcp.simulator;

/**
 * A value the simulator gives a receptacle or property, as the simulator shows it (text, for
 * example "1.0" or "on").
 */
public class SimulationValue {
    private final Object value;

    public SimulationValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
