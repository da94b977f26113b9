package com.callazo.green.comm.objects;

/**
 * The analog output object (type 1), commandable; see {@link PresentValueObject}.
 */
public class AnalogOutputObject extends PresentValueObject {
    public AnalogOutputObject(int instance) {
        super(1, instance, Kind.ANALOG, true);
    }
}
