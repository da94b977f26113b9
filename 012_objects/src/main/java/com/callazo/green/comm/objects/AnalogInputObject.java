package com.callazo.green.comm.objects;

/**
 * The analog input object (type 0); see {@link PresentValueObject}.
 */
public class AnalogInputObject extends PresentValueObject {
    public AnalogInputObject(int instance) {
        super(0, instance, Kind.ANALOG, false);
    }
}
