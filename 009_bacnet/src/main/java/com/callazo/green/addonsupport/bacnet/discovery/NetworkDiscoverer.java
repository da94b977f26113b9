package com.callazo.green.addonsupport.bacnet.discovery;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the networks reachable through routers.
 */
public interface NetworkDiscoverer {
    void start(@NotNull NetworkDiscoveryHandler handler);

    void stop();

    /** Discovers for the given time and returns the network numbers found. */
    @NotNull
    List<Integer> search(long time, @NotNull TimeUnit timeUnit) throws InterruptedException;
}
