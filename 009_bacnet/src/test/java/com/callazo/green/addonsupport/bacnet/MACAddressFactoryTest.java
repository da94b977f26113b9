/*
 * Checks MACAddressFactoryImpl and MACAddressImpl.create: the bytes each kind of address holds,
 * its text form, parsing that text back, and the input each factory method refuses.
 */
package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * MAC addresses made by the factory: bytes, text forms and the checks on their input.
 */
class MACAddressFactoryTest {
    private final MACAddressFactoryImpl factory = new MACAddressFactoryImpl();

    @Test
    void ipAddressesCarryThePortAndHideTheDefaultOne() {
        // Without a port the address ends in 0xBA 0xC0, port 47808, which asString leaves out;
        // port 47809 differs, so it is shown after a colon, and that text parses back to an equal
        // address.
        MACAddress ip = factory.createIPv4AddressImpl("192.168.1.10");
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 1, 10, (byte) 0xBA, (byte) 0xC0}, ip.getBytes());
        assertEquals("192.168.1.10", ip.asString());
        MACAddress other = factory.createIPv4AddressImpl((byte) 10, (byte) 0, (byte) 0, (byte) 1, 47809);
        assertEquals("10.0.0.1:47809", other.asString());
        assertEquals(other, factory.createIPv4AddressImpl("10.0.0.1:47809"));
    }

    @Test
    void rawBytesBecomeTheirKindOfAddress() {
        // six bytes ending in the BACnet/IP port are an IP address, other six bytes Ethernet
        assertEquals("127.0.0.1", MACAddressImpl.create(new byte[]{127, 0, 0, 1, (byte) 0xBA, (byte) 0xC0}).asString());
        MACAddress eth = MACAddressImpl.create(new byte[]{0, 0x11, 0x22, 0x33, 0x44, (byte) 0xAB});
        // Ethernet text is upper-case hex joined by colons, while parsing also accepts lower case.
        assertEquals("00:11:22:33:44:AB", eth.asString());
        assertEquals(eth, factory.createEthernetAddressImpl("00:11:22:33:44:ab"));
        // A one-byte address prints as a decimal number, two bytes as hex separated by a space.
        assertEquals("200", MACAddressImpl.create(new byte[]{(byte) 200}).asString());
        assertEquals("01 02", MACAddressImpl.create(new byte[]{1, 2}).asString());
    }

    @Test
    void badInputIsRefused() {
        // Refused: 256 for createMSTPAddressImpl, the text x1 for an Rnet address, five Ethernet
        // octets instead of six, and an IPv4 octet above 255.
        assertThrows(IllegalArgumentException.class, () -> factory.createMSTPAddressImpl(256));
        assertThrows(IllegalArgumentException.class, () -> factory.createRnetAddressImpl("x1"));
        assertThrows(IllegalArgumentException.class, () -> factory.createEthernetAddressImpl("00:11:22:33:44"));
        assertThrows(IllegalArgumentException.class, () -> factory.createIPv4AddressImpl("300.1.1.1"));
    }
}
