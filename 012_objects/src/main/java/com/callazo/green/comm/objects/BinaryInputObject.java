package com.callazo.green.comm.objects;

/**
 * The binary input object (type 3); see {@link PresentValueObject}.
 */
public class BinaryInputObject extends PresentValueObject {
    public BinaryInputObject(int instance) {
        super(3, instance, Kind.BINARY, false);
    }
}
