package com.callazo.green.comm.objects;

/**
 * The analog value object (type 2), commandable; see {@link PresentValueObject}.
 */
public class AnalogValueObject extends PresentValueObject {
    public AnalogValueObject(int instance) {
        super(2, instance, Kind.ANALOG, true);
    }
}
