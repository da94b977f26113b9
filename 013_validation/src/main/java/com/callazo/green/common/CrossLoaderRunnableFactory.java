package com.callazo.green.common;

/**
 * Makes the work a caller in another class loader runs (see CrossLoaderRunnable); the factory is
 * found by its class name.
 */
public interface CrossLoaderRunnableFactory {
    CrossLoaderRunnable createInstance();
}
