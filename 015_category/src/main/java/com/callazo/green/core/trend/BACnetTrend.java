package com.callazo.green.core.trend;

/**
 * A trend kept by a BACnet device in a trend log object (rather than by the server).
 */
public interface BACnetTrend {
}
