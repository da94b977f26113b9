package com.callazo.green.comm.objects;

/**
 * The multi-state value object (type 19), commandable; see {@link PresentValueObject}.
 */
public class MSValueObject extends PresentValueObject {
    public MSValueObject(int instance) {
        super(19, instance, Kind.MULTISTATE, true);
    }
}
