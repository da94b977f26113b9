package com.callazo.green.common.foundation.bundle;

import java.io.InputStream;

/**
 * One entry looked up in a bundle: a stream over its bytes, or a null stream when the bundle has
 * no entry of that path.
 */
public class BundleEntry {
    public final String path;
    public final InputStream inputStream;

    public BundleEntry(String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }
}
