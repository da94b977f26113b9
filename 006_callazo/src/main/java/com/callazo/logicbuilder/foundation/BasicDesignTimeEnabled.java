package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;

/**
 * A fixed answer to whether editing is at design time.
 */
public class BasicDesignTimeEnabled implements DesignTimeEnabled {
    private final boolean isDesignTime;

    public BasicDesignTimeEnabled(boolean isDesignTime) {
        this.isDesignTime = isDesignTime;
    }

    public boolean isDesignTime() {
        return isDesignTime;
    }
}
