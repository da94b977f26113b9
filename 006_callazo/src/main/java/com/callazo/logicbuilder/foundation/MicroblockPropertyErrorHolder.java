package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.ArrayList;
import java.util.List;

/**
 * An error about properties of microblocks: besides its sources it names the property paths at
 * fault.
 */
public class MicroblockPropertyErrorHolder extends ErrorHolder {
    private final List<Object[]> properties = new ArrayList<Object[]>();

    public MicroblockPropertyErrorHolder(ErrorLevel errorLevel) {
        super(errorLevel);
    }

    /**
     * Names a property of the microblock the error is about.
     */
    public void addProperty(Microblock microblock, Path path) {
        properties.add(new Object[] {microblock, path});
    }
}
