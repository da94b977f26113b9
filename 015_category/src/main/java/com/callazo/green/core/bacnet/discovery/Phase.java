package com.callazo.green.core.bacnet.discovery;

import java.util.Locale;

/**
 * What a device finder is doing: normal (finding devices), uploading from them, downloading to
 * them, or scanning them in depth. Each phase has the keys of its texts (network-messages bundle):
 * its name, and the texts when it starts and completes.
 */
public enum Phase {
    NORMAL(false), UPLOAD(true), DOWNLOAD(false), DEEP_SCAN(true);

    private final boolean cancellable;

    Phase(boolean cancellable) {
        this.cancellable = cancellable;
    }

    /** Whether the user can cancel the phase. */
    public boolean isCancellable() {
        return cancellable;
    }

    public String getKey() {
        return "Phase_" + name().toLowerCase(Locale.ROOT);
    }

    public String getStartKey() {
        return getKey() + "_start";
    }

    public String getCompleteKey() {
        return getKey() + "_complete";
    }
}
