/*
 * Creates BACnet MAC addresses for ARCNET, Ethernet, IPv4, MS/TP and RNet networks. Each public
 * static method forwards to a protected abstract method with the same parameters on one shared
 * factory object. That object is made lazily as a MACAddressFactoryImpl on first use and reused
 * after that. Each address kind can be built from numbers or bytes, or parsed from a string.
 * Methods declaring IllegalArgumentException pass on the rejection of input the implementation
 * does not accept.
 */
package com.callazo.green.addonsupport.bacnet;

import org.jetbrains.annotations.NotNull;

/**
 * Creates MAC addresses of the kinds of network BACnet runs on. The static methods use the
 * default factory.
 */
public abstract class MACAddressFactory {
    /**
     * Holds the factory shared by every static method; volatile so a factory stored by one thread
     * is seen by others.
     */
    private static volatile MACAddressFactory instance;

    /**
     * Reads the field once into a local, so the null check and the return use the same value. The
     * first call creates MACAddressFactoryImpl, and later calls return the stored one.
     */
    private static MACAddressFactory getInstance() {
        MACAddressFactory f = instance;
        if (f == null)
            instance = f = new MACAddressFactoryImpl();
        return f;
    }

    @NotNull
    public static MACAddress createArcnetAddress(int number) {
        return getInstance().createArcnetAddressImpl(number);
    }

    @NotNull
    public static MACAddress createArcnetAddress(String addrString) {
        return getInstance().createArcnetAddressImpl(addrString);
    }

    @NotNull
    public static MACAddress createEthernetAddress(byte octet1, byte octet2, byte octet3, byte octet4, byte octet5, byte octet6) {
        return getInstance().createEthernetAddressImpl(octet1, octet2, octet3, octet4, octet5, octet6);
    }

    @NotNull
    public static MACAddress createEthernetAddress(@NotNull String ethString) throws IllegalArgumentException {
        return getInstance().createEthernetAddressImpl(ethString);
    }

    /**
     * Same as the four-octet form below but with an explicit port, which the IPv4 address carries
     * along with the octets.
     */
    @NotNull
    public static MACAddress createIPv4Address(byte octet1, byte octet2, byte octet3, byte octet4, int port) {
        return getInstance().createIPv4AddressImpl(octet1, octet2, octet3, octet4, port);
    }

    @NotNull
    public static MACAddress createIPv4Address(byte octet1, byte octet2, byte octet3, byte octet4) {
        return getInstance().createIPv4AddressImpl(octet1, octet2, octet3, octet4);
    }

    /**
     * Parses the text form of an IPv4 address; the parsing rules are those of the implementation.
     */
    @NotNull
    public static MACAddress createIPv4Address(@NotNull String ipString) {
        return getInstance().createIPv4AddressImpl(ipString);
    }

    @NotNull
    public static MACAddress createMSTPAddress(int number) throws IllegalArgumentException {
        return getInstance().createMSTPAddressImpl(number);
    }

    @NotNull
    public static MACAddress createMSTPAddress(String addrString) throws IllegalArgumentException {
        return getInstance().createMSTPAddressImpl(addrString);
    }

    @NotNull
    public static MACAddress createRnetAddress(int number) throws IllegalArgumentException {
        return getInstance().createRnetAddressImpl(number);
    }

    @NotNull
    public static MACAddress createRnetAddress(String addrString) throws IllegalArgumentException {
        return getInstance().createRnetAddressImpl(addrString);
    }

    /**
     * Each abstract Impl method backs exactly one public static method above, so a new address
     * kind needs both a static entry and an Impl method here.
     */
    @NotNull
    protected abstract MACAddress createArcnetAddressImpl(int number);

    @NotNull
    protected abstract MACAddress createArcnetAddressImpl(String addrString);

    @NotNull
    protected abstract MACAddress createEthernetAddressImpl(byte octet1, byte octet2, byte octet3, byte octet4, byte octet5, byte octet6);

    @NotNull
    protected abstract MACAddress createEthernetAddressImpl(@NotNull String ethString) throws IllegalArgumentException;

    @NotNull
    protected abstract MACAddress createIPv4AddressImpl(byte octet1, byte octet2, byte octet3, byte octet4, int port);

    @NotNull
    protected abstract MACAddress createIPv4AddressImpl(byte octet1, byte octet2, byte octet3, byte octet4);

    @NotNull
    protected abstract MACAddress createIPv4AddressImpl(@NotNull String ipString);

    @NotNull
    protected abstract MACAddress createMSTPAddressImpl(int number) throws IllegalArgumentException;

    @NotNull
    protected abstract MACAddress createMSTPAddressImpl(String addrString) throws IllegalArgumentException;

    @NotNull
    protected abstract MACAddress createRnetAddressImpl(int number) throws IllegalArgumentException;

    @NotNull
    protected abstract MACAddress createRnetAddressImpl(String addrString) throws IllegalArgumentException;
}
