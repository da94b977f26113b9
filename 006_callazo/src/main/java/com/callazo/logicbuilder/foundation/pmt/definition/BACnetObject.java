package com.callazo.logicbuilder.foundation.pmt.definition;

/**
 * A property of a definition that a protocol mapping can expose as a BACnet object. The library
 * format of this build maps none, so it carries nothing yet.
 */
public class BACnetObject {
}
