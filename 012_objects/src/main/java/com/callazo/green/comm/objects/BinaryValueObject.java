package com.callazo.green.comm.objects;

/**
 * The binary value object (type 5), commandable; see {@link PresentValueObject}.
 */
public class BinaryValueObject extends PresentValueObject {
    public BinaryValueObject(int instance) {
        super(5, instance, Kind.BINARY, true);
    }
}
