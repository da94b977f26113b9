package com.callazo.green.comm.objects;

/**
 * The binary output object (type 4), commandable; see {@link PresentValueObject}.
 */
public class BinaryOutputObject extends PresentValueObject {
    public BinaryOutputObject(int instance) {
        super(4, instance, Kind.BINARY, true);
    }
}
