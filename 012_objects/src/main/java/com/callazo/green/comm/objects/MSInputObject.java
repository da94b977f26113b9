package com.callazo.green.comm.objects;

/**
 * The multi-state input object (type 13); see {@link PresentValueObject}.
 */
public class MSInputObject extends PresentValueObject {
    public MSInputObject(int instance) {
        super(13, instance, Kind.MULTISTATE, false);
    }
}
