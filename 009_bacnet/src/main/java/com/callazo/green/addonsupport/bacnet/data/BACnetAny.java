package com.callazo.green.addonsupport.bacnet.data;

/**
 * Any BACnet data value. Every value class of this package is one.
 */
public interface BACnetAny {
}
