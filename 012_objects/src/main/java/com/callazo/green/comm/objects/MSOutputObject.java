package com.callazo.green.comm.objects;

/**
 * The multi-state output object (type 14), commandable; see {@link PresentValueObject}.
 */
public class MSOutputObject extends PresentValueObject {
    public MSOutputObject(int instance) {
        super(14, instance, Kind.MULTISTATE, true);
    }
}
